package com.iizix.jetty;

/**
 * Stand-in for the external browser pages of the iizix platform, which can't be
 * had: handed in by the zalteNex IDE, it has no members here
 */
public interface IExternalBrowserPages {
}
