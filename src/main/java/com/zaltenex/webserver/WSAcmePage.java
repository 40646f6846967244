package com.zaltenex.webserver;

import com.iizix.ILog;
import com.iizix.server.acme.LetsEncrypt;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This is a preference page for managing Let's Encrypt certificates for the web
 * server.
 * 
 */
public class WSAcmePage extends PreferencePage implements IWorkbenchPreferencePage
{
	/**
	 * Created on first use and kept open in this static field, so later lookups from any page
	 * instance reuse the same tracker.
	 */
	private static ServiceTracker proxyTracker;
	
	/**
	 * Set to true once the user accepts the new certificate as the key store, and cleared again
	 * when the shell of this page is disposed.
	 */
	static boolean keyStoreDefined;
	private final Preference preference;
	private Text domainText;
	private Text rootText;
	private Button requestButton;
	private Button acceptButton;
	private String tosUri;
	private Link tosLink;
	private File savedFile;
	private ModifyListener modifyListener;
	private int unitHeight;

	/**
	 * Returns an empty array when there is no bundle context, no proxy service or any failure.
	 * Callers then treat the URI as having no proxy.
	 */
	private static IProxyData[] selectProxies(URI uri) {
		if(InternalWebServer.bundleContext != null) {
			try {
				if(proxyTracker == null) {
					proxyTracker = new ServiceTracker(InternalWebServer.bundleContext, IProxyService.class.getName(), null);
					proxyTracker.open();
				}
				IProxyService ps = (IProxyService)proxyTracker.getService();
				if(ps != null)
					return ps.select(uri);
				ILog.SEVERE(WSAcmePage.class, "Failed getting the Eclipse Proxy Service from the service tracker");
			} catch(Exception e) {
				ILog.SEVERE(WSAcmePage.class, "getProxy failed", e);
			}
		}
		return new IProxyData[0];
	}
	
	/**
	 * Only the first proxy returned is used. HTTP and HTTPS proxies both become Proxy.Type.HTTP. A
	 * negative port means none was given, so the default is used, e.g. a SOCKS proxy with port -1
	 * becomes host:1080. The address is left unresolved.
	 */
	private static Proxy getProxy(URL url) {
		try {
			IProxyData[] proxies = selectProxies(url.toURI());
			if (proxies.length > 0) {
				IProxyData data = proxies[0];
				Proxy.Type t;
				int defaultPort;
				switch (data.getType()) {
				case "HTTP":
				case "HTTPS":
					t = Proxy.Type.HTTP;
					defaultPort = 80;
					break;
				case "SOCKS":
					t = Proxy.Type.SOCKS;
					defaultPort = 1080;
					break;
				default:
					ILog.SEVERE(WSAcmePage.class, "getProxy: unknown IProxyData type: " + data.getType());
					return Proxy.NO_PROXY;
				}
				int port = data.getPort();
				SocketAddress sa = InetSocketAddress.createUnresolved(data.getHost(), port >= 0 ? port : defaultPort);
				return new Proxy(t, sa);
			}
		} catch(URISyntaxException e) {
			ILog.SEVERE(WSAcmePage.class, "configureProxy failed", e);
		}
		return Proxy.NO_PROXY;
	}
	
	/**
	 * Shares the Preference singleton with the rest of the server. tosUri stays empty until
	 * loadFrom runs, so validate never reads a null URI.
	 */
	public WSAcmePage()
	{
		preference = Preference.getInstance();
		tosUri = "";
		modifyListener = event -> validate(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(IWorkbench workbench)
	{
		// Points the page at the same store that Preference reads and writes.
		setPreferenceStore(InternalWebServer.getInstance().getPreferenceStore());
	}
	
	/**
	 * With saveErrors false (while typing), only an empty root is an error. With true (request,
	 * Apply, OK), the root must also be an existing directory and the domain must be non-empty.
	 * Without a known TOS the checkbox is forced off. On error the accept box stays usable only
	 * when a TOS is known. Returns whether the page is valid.
	 */
	private boolean validate(boolean saveErrors)
	{
		String errorMsg = null;
		
		String rootDir = rootText.getText();
		if(rootDir.isEmpty())
			errorMsg = "Web server root directory must be specified";
		else if(saveErrors && !new File(rootDir).isDirectory())
			errorMsg = "Web server root directory is not found";
		else if(saveErrors && domainText.getText().isEmpty())
			errorMsg = "Domain name must be specified as one.domain.com";
		
		if(tosUri.isEmpty())
			acceptButton.setSelection(false);
		
		if(errorMsg == null)
		{
			requestButton.setEnabled(true);
			setMessage(null);
			setValid(true);
			return true;
		}
		
		requestButton.setEnabled(false);
		acceptButton.setEnabled(!tosUri.isEmpty());
		setValid(false);
		setMessage(errorMsg, ERROR);
		return false;
	}

	private void initMetrics(Composite parent) 
	{
		Font dialogFont = JFaceResources.getDialogFont();
		GC gc = new GC(parent);
		gc.setFont(dialogFont);
		FontMetrics fontMetrics = gc.getFontMetrics();
		int height = fontMetrics.getHeight();
		gc.dispose();
		// The font height is clamped to at least 15, plus 1. For example, height 14 gives 16, so
		// toPixels(350) = (5600+8)/16 = 350. Height 20 gives 21, so toPixels(350) = 7358/16 = 459.
		this.unitHeight = Math.max(15, height) + 1;
	}

	private int toPixels(int dialogUnits) {
		// Scales dialog units by unitHeight/16, rounding to the nearest pixel through the +8.
		return (dialogUnits * unitHeight + 8) / 16;
	}

	private void launchUrl(String url) {
		Program.launch(url);
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		// Must run before any toPixels call, since unitHeight starts at 0.
		initMetrics(parent);
		
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(gl);

		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		int w = toPixels(350);
		gd.widthHint = w;
		Link link = new Link(page, SWT.WRAP);
		link.setLayoutData(gd);
		link.setText("<a href=\"le\" title=\"https://letsencrypt.org/\">Let's Encrypt</a> is a free, automated, and open certificate authority (CA), run for the public's benefit.\r\n"
				+ "\r\n"
				+ "To use it, you must be able to write files in a web server's root directory and let that web server be accessible over the internet using the same domain name as you wish to have a certificate for over port 80 using HTTP.\r\n"
				+ "\r\n"
				+ "The IIZI integrated server in zalteNex can handle the certificate creation and implementation from this panel.\r\n"
				);
		link.addListener(SWT.Selection, e -> launchUrl("https://letsencrypt.org/"));
		
		Label label = new Label(page, SWT.NONE);
		label.setText("Web server root:");
		rootText = new Text(page, SWT.BORDER);
		rootText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The root field is prefilled with the absolute path of the server root only when one is
		// set.
		if(InternalWebServer.serverRoot != null)
			rootText.setText(new File(InternalWebServer.serverRoot).getAbsolutePath());
		rootText.addModifyListener(modifyListener);
		
		label = new Label(page, SWT.NONE);
		label.setText("Domain name:");
		domainText = new Text(page, SWT.BORDER);
		domainText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		domainText.addModifyListener(modifyListener);
		
		new Label(page, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = w;
		Label hint = new Label(page, SWT.WRAP);
		hint.setLayoutData(gd);
		hint.setText("The Let's Encrypt Terms Of Service agreement must be accepted once present below. Click on the link to display it.\r\n");
		
		new Label(page, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		label = new Label(page, SWT.NONE);
		label.setText("Terms of Service:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		tosLink = new Link(page, SWT.NONE);
		tosLink.setText("(None, press the Request Let's Encrypt certificate button)");
		tosLink.setEnabled(false);
		tosLink.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		tosLink.addListener(SWT.Selection, e -> launchUrl(tosUri));
		
		acceptButton = new Button(page, SWT.CHECK);
		acceptButton.setText("I accept the agreement");
		acceptButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		new Label(page, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		requestButton = new Button(page, SWT.PUSH);
		requestButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		requestButton.setText("   Request Let's Encrypt certificate   ");
		requestButton.setToolTipText("If Terms Of Service checkbox is enabled, you must click this button again.\n"
				+ "Otherwise perform an initial request and a Terms of Service will be retrieved.");
		requestButton.addListener(SWT.Selection, e -> {
			if(!validate(true))
				return;

			// Once a TOS URI is known, no further request is made until the user ticks the
			// agreement.
			if(!tosUri.isEmpty() && !acceptButton.getSelection())
			{
				MessageDialog.openInformation(getShell(), "Accept Agreement", "You must review and accept the agreement to proceed.");
				return;
			}
			
			final String rootPath = rootText.getText();
			final String domain = domainText.getText();
			// Seeded with the current URI. Any change LetsEncrypt makes to it is detected after
			// the run.
			final StringBuilder tos = new StringBuilder(tosUri);
			// A one-element array, so the worker lambda can hand the certificate back.
			final X509Certificate[] retCert = new X509Certificate[1];
			// Cleared so that a file from an earlier run is not offered again when this run
			// creates none.
			savedFile = null;
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
			try
			{
				// Runs forked and cannot be cancelled. Failures come back as
				// InvocationTargetException.
				pmd.run(true, false, m -> { 
					// Wildcard names cannot be fetched as a host, so the reachability check is
					// skipped for them.
					if(!domain.startsWith("*.")) {
						// Check if we have access at the server directly
						try {
							URL url = new URI("http://" + domain + "/").toURL();
							HttpURLConnection con = (HttpURLConnection)url.openConnection(getProxy(url));
							try {
								int sc = con.getResponseCode();
								String rm = con.getResponseMessage();
								// Any status of 400 or above counts as unreachable. Every failure
								// here is rewrapped with a message naming the URL.
								if(sc >= 400)
									throw new IOException("Web server returned HTTP error: " + rm);
							} finally {
								con.disconnect();
							}
						} catch(Exception e2) {
							throw new InvocationTargetException(e2, "The URL http://" + domain + "/ is not accessible");
						}
					}
					try {
						// Places an HTTP challenge under the root and returns the created file, or
						// null when none was made. The result is written from the worker thread
						// and read once run returns.
						savedFile = LetsEncrypt.createCertificateChallenge(rootPath, domain, LetsEncrypt.Type.HTTP, tos, null, null, retCert);
					} catch(Throwable e2) {
						throw new InvocationTargetException(e2, "Failed requesting Let's Encrypt certificate");
					}
				});
			}
			catch(InterruptedException e1)
			{
				// Ignored
			}
			catch(InvocationTargetException e1)
			{
				ILog.SEVERE(LetsEncrypt.class, "Failed requesting certificate", e1);
				Throwable cause = e1.getTargetException();
				// The dialog shows only the cause's message. The wrapper's text goes to the log.
				ErrorDialog.openError(getShell(), "Request Error", "Failed requesting certificate.", new Status(IStatus.ERROR, InternalWebServer.PLUGIN_ID, cause.getMessage(), e1));
				return;
			}
			
			String withTos = tos.toString();
			// A new TOS was retrieved. The checkbox is cleared so the user must accept this
			// version. The new TOS is saved at once, so it persists even if the page is cancelled.
			if(!withTos.equals(tosUri))
			{
				acceptButton.setEnabled(true);
				acceptButton.setSelection(false);
				tosUri = withTos;
				tosLink.setText("<a href=\"o\">" + tosUri + "</a>");
				tosLink.setEnabled(true);
				save();
			}
			
			// A null file means no certificate yet, for example when only the TOS was retrieved,
			// so nothing is offered.
			if(savedFile != null)
			{
				if(MessageDialog.openConfirm(getShell(), "Certificate Success", "The Let's Encrypt certificate has been created and is saved as a PKCS#12 identity file in " + savedFile.getAbsolutePath() + ".\n"
						+ "\n"
						+ "The certificate for the domain '" + domain + "' is saved in a chain with alias 'iizi' and password 'changeit'."
						+ (retCert[0] != null ? " It is valid until " + retCert[0].getNotAfter() + "." : "")
						+ "\n"
						+ "\n"
						+ "Do you wish to define it for the web server?\n"
						+ "\n"
						+ "(Note that you must restart the web server on the Web server page)"))
				{
					// The fixed password matches the one named in the dialog. save() then stores
					// it with the path through saveToStore.
					preference.keyStore = savedFile.getAbsolutePath();
					preference.password = "changeit";
					save();
					keyStoreDefined = true;
					getShell().addDisposeListener(event -> keyStoreDefined = false);
				}
			}
		});
		
		new Label(page, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = w;
		hint = new Label(page, SWT.WRAP);
		hint.setLayoutData(gd);
		hint.setText("Warning: do not request too many certificates if not required as Let's Encrypt may deny requests.");

		loadFrom(preference);

		return page;
	}

	private void loadFrom(Preference pref)
	{
		// Refreshes the TOS link, checkbox and domain from the given values, then re-validates
		// leniently. A stored acceptance is restored only when a TOS URI exists.
		tosUri = pref.tosURI;
		domainText.setText(pref.domainName);
		if(tosUri.isEmpty())
		{
			tosLink.setText("(None, press the Request Let's Encrypt certificate button)");
			tosLink.setEnabled(false);
			acceptButton.setEnabled(false);
			acceptButton.setSelection(false);
		}
		else
		{
			tosLink.setText("<a href=\"o\">" + tosUri + "</a>");
			tosLink.setEnabled(true);
			acceptButton.setEnabled(true);
			acceptButton.setSelection(pref.tosAccepted);
		}
		validate(false);
	}
	
	@Override
	protected void performDefaults()
	{
		// A fresh instance already carries the defaults (empty domain and TOS). Only the widgets
		// change, and nothing is stored until Apply or OK.
		Preference pref = new Preference();
		pref.resetDefaults();
		loadFrom(pref);
	}

	@Override
	protected void performApply()
	{
		// Strict validation blocks storing an invalid root or an empty domain.
		if(!validate(true))
			return;
		
		save();
	}

	private void save()
	{
		// Only these three fields come from the page. saveToStore writes every Preference field,
		// including a key store and password set by the request handler.
		preference.tosURI = tosUri;
		preference.domainName = domainText.getText();
		preference.tosAccepted = acceptButton.getSelection();
		preference.saveToStore();
	}

	@Override
	public boolean performOk()
	{
		if(!validate(true))
			return false;
		
		save();
		return true;
	}

	@Override
	public boolean performCancel()
	{
		// Values already saved by the request handler stay in the store.
		return true;
	}
}
