/*
 * Builds an Eclipse preference page that edits the web server settings held in the shared
 * Preference instance. Those settings are the external URL, the bind host, the HTTP and HTTPS port
 * ranges, a PKCS#12 key store and its password, gzip, remote Designer access, the client string
 * cache limits and verbose tracing. createContents lays out the widgets, fills them through
 * loadSettings and starts a virtual thread that resolves the local host name for the URL hint.
 * Every edit runs validate, which sets the page message and enables or disables the apply button,
 * and values are stored through storeSettings only after a full validate. The Apply and Restart
 * button also restarts the server under a progress dialog, and refreshPortStatus reports the bound
 * ports from the instance registry.
 */
package com.zaltenex.webserver;

import com.iizix.ILog;
import com.iizix.jetty.ZalteNexInstances;
import com.iizix.jetty.WSHelper;
import com.iizix.virtual.VirtualThreads;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The Web Server Preferences.
 *
 */
public class WSPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
	//-----------------------------------------------------------------------
	// private data
	//-----------------------------------------------------------------------

	private final Preference preference = Preference.getInstance();

	/**
	 * Set by initScale when SWT already zooms the UI itself; scale then returns pixel values
	 * unchanged.
	 */
	private boolean scaled;
	/**
	 * Its grey placeholder message is filled by updateHint once the local host name is known.
	 */
	private Text extServerUrlText;
	private Text bindText;
	private Text keyStorePathText;
	private Text passwordText;
	/**
	 * loadSettings limits the four port spinners to 1..65534; validate also requires start <= end
	 * within each range and no overlap between the HTTP and HTTPS ranges.
	 */
	private Spinner httpStartSpinner;
	private Spinner httpEndSpinner;
	private Spinner httpsStartSpinner;
	private Spinner httpsEndSpinner;
	/**
	 * Cache limits: count 10..8192, minimum length 7..64, maximum length from minimum+1 to 256, as
	 * checked in validate.
	 */
	private Spinner cacheCountSpinner;
	private Spinner cacheMinSpinner;
	private Spinner cacheMaxSpinner;
	/**
	 * Enabled or disabled by every validate call, so it is off while the page shows an error.
	 */
	private Button applyButton;

	private Button gzipButton;
	private Button verboseButton;
	private Button remoteDesignerButton;
	/**
	 * refreshPortStatus enables it only when this workspace has a recorded offset and no port
	 * override is in force.
	 */
	private Button forgetButton;
	/**
	 * Rewritten by refreshPortStatus with the current ports and one line per other live instance.
	 */
	private Label portsInUseLabel;
	private Label portOffsetLabel;
	/**
	 * Reset to null on every validate call and loaded only by validate(true) with a valid path and
	 * password, so it holds a store only after the latest full validation.
	 */
	private KeyStore keyStore;
	/**
	 * Copy of the password text taken by the latest validate call.
	 */
	private String passwordValue;

	/**
	 * Dialog font height plus one, at least 16; scale multiplies by it and divides by 16.
	 */
	private int pixelFactor;

	/**
	 * Local host name resolved in the background
	 */
	private volatile String detectedHost;

	/**
	 * Modify listener
	 */
	private final Listener modifyListener = event -> validate(false);

	//-----------------------------------------------------------------------
	// life-cycle
	//-----------------------------------------------------------------------

	/**
	 * Constructor without arguments
	 */
	public WSPreferencePage() {
		super();
	}//constructor

	//-----------------------------------------------------------------------
	// public methods
	//-----------------------------------------------------------------------

	@Override
	public void init(IWorkbench workbench) {
		// Binds the page to the InternalWebServer singleton's preference store; the workbench
		// calls init before createContents.
		setPreferenceStore(InternalWebServer.getInstance().getPreferenceStore());
	}//init

	//-----------------------------------------------------------------------
	// helpers
	//-----------------------------------------------------------------------

	/**
	 * Compute the external server URL hint
	 */
	private void updateHint() {
		// Nothing is shown until the background lookup started in createContents has stored a host
		// name; that thread calls this again through asyncExec once it has one.
		String localName = detectedHost;
		if ( localName==null )
			return;

		// A non-empty bind host takes precedence over the detected name, and the resulting URL
		// built from the host and the two start ports is set as the placeholder message, so it
		// only shows while the field is empty.
		String s = bindText.getText();
		if (!s.isEmpty())
			localName = s;

		// Set extURL description
		extServerUrlText.setMessage( WSHelper.getExternalBaseServerURL(
			null, localName, httpStartSpinner.getSelection(),httpsStartSpinner.getSelection(), false ) );
	}//updateHint

	/**
	 * Validate the selections
	 *
	 * @param resolveAndLoad also resolve the host names and load the key store
	 * @return true if valid
	 */
	private boolean validate(boolean resolveAndLoad) {
		// Stays null only when every check passes; nearly every failed check sets it and leaves
		// the labelled block, so the first failing check decides the message.
		String error = null;

		validation:{

			// $nls-off$
			String value = extServerUrlText.getText();
			// The syntax check of a non-empty URL runs on every call; an empty field means no
			// external URL and skips all URL checks.
			if (!value.isEmpty() && (error=WSHelper.validateExternalHostName(value))!=null)
				break validation;

			// DNS lookups run only when resolveAndLoad is true (focus loss, Apply, OK, Apply and
			// Restart), because keystroke Modify events call validate(false) and a lookup can
			// block the UI thread.
			if (resolveAndLoad) {
				if (!value.isEmpty()) {
					try {
						// Parses the text as a URI, converts it to a URL and resolves its host;
						// any exception, from a malformed URI to an unknown host, becomes the same
						// error.
						InetAddress.getByName(new URI(value).toURL().getHost());
					} catch( Exception nex ) {
						error = "Invalid External server URL.";
						break validation;
					}
				}//fi

				try {
					// An empty bind host is accepted without a lookup.
					value = bindText.getText();
					if (!value.isEmpty())
						InetAddress.getByName(value);
				} catch( Exception nex ) {
					error = "Invalid Bind host name/address.";
					break validation;
				}
			}//fi

			int value1 = httpStartSpinner.getSelection();
			// Both ranges are inclusive; the check excludes 65535, and so does the spinner
			// maximum.
			if (value1 < 1 || value1 > 65534) {
				error = "Invalid HTTP Start port number: range is 1 to 65534.";
				break validation;
			}//fi

			int value2 = httpEndSpinner.getSelection();
			// End may equal start, giving a one-port range; start 8080 with end 8079 fails here.
			if (value2 < value1 || value2 > 65534) {
				error = "Invalid HTTP End port number: range is the Start port to 65534.";
				break validation;
			}//fi

			int value3 = httpsStartSpinner.getSelection();
			if (value3 < 1 || value3 > 65534) {
				error = "Invalid HTTPS Start port number: range is 1 to 65534.";
				break validation;
			}//fi

			int value4 = httpsEndSpinner.getSelection();
			if (value4 < value3 || value4 > 65534) {
				error = "Invalid HTTPS End port number: range is the Start port to 65534.";
				break validation;
			}//fi

			// The HTTP and HTTPS port ranges must not overlap
			if (value1<=value4 && value3<=value2) {
				// Two inclusive ranges overlap when each starts at or before the other ends: HTTP
				// 8080-8089 and HTTPS 8085-8095 give 8080<=8095 and 8085<=8089, so they fail,
				// while HTTPS 8443-8453 passes because 8443>8089.
				error = "The HTTP and HTTPS port ranges overlap.";
				break validation;
			}

			// Key store
			value = keyStorePathText.getText();

			// Cleared before the path checks so that a store loaded by an earlier call does not
			// remain after the path changes or is emptied.
			keyStore = null;
			passwordValue = passwordText.getText();

			// An empty path means no key store, so the password is not required.
			if (!value.isEmpty()) {

				File storeFile = new File(value);
				// isFile is false both for a missing path and for a directory.
				if (!storeFile.isFile()) {
					error = "PKCS#12 file not found";
					break validation;
				}//fi
				if (passwordValue.isEmpty()) {
					error = "Password is not specified";
					break validation;
				}//fi

				// Need to try and load it
				if (resolveAndLoad) {
					try {
						// The file is always opened as PKCS#12, and loading it also checks the
						// password; this step is skipped during keystroke validation.
						keyStore = KeyStore.getInstance("PKCS12"); // Key store always PKCS#12 // NOSONAR
						try (FileInputStream stream=new FileInputStream(storeFile)) {
							keyStore.load(stream, passwordValue.toCharArray());
						}
					} catch( IOException | KeyStoreException | NoSuchAlgorithmException
							 | CertificateException ex ) {
						// This error does not break out of the block, so the cache checks still
						// run; a failing cache check replaces this message, otherwise this one is
						// shown.
						error = "Failed loading key store: "+ex.getMessage();
					}//yrt
				}//fi
			}//fi

			// Check cache count
			value1 = cacheCountSpinner.getSelection();
			// The bounds repeat the limits that loadSettings gives this spinner.
			if (value1 < 10 || value1 > 8192) {
				error = "Invalid Maximum count number: range is 10 to 8192.";
				break validation;
			}//fi

			// Check range
			value1 = cacheMinSpinner.getSelection();
			if (value1 < 7 || value1 > 64) {
				error = "Invalid Minimum length number: range is 7 to 64.";
				break validation;
			}//fi

			// Check range
			value2 = cacheMaxSpinner.getSelection();
			// Maximum must exceed minimum by at least one: with minimum 7 the lowest accepted
			// maximum is 8, which is also the spinner floor set in loadSettings.
			if (value2 < value1+1 || value2 > 256) {
				error = "Invalid Maximum length number: range is 'min+1' to 256.";
				break validation;
			}//fi

		}//validation

		// Ok
		if (error==null) {
			// Clears an earlier error so the title area returns to normal.
			setMessage(null);

			// setValid(true) lets the preference dialog accept OK again.
			setValid(true);
			applyButton.setEnabled(true);

			return true;
		}//fi

		// Error
		applyButton.setEnabled(false);

		// An invalid page blocks OK in the preference dialog until a later validate succeeds.
		setValid(false);
		setMessage(error, IMessageProvider.ERROR);

		return false;
	}//validate

	/**
	 * Initialize scaling
	 *
	 * @param parent Parent
	 */
	private void initScale(Composite parent) {
		// Measures the dialog font line height with a temporary GC, which is disposed at once
		// because GCs hold native resources.
		Font font = JFaceResources.getDialogFont();
		GC gc = new GC(parent);
		gc.setFont(font);
		FontMetrics fontMetrics = gc.getFontMetrics();
		int height = fontMetrics.getHeight();
		gc.dispose();
		// Height plus one with a floor of 16: a 19-pixel font gives 20, and a 12-pixel font gives
		// 16, which scale treats as 1:1.
		pixelFactor = Math.max(15, height)+1;

		// Check whether the os is scaling UI on its own
		scaled = false;
		try {
			// SWT's internal DPIUtil is reached by reflection; if it scales 100 to anything else,
			// SWT is already zooming and scale leaves values alone. Any failure, such as a missing
			// class or method, leaves scaled false.
			Class<?> clazz = Class.forName("org.eclipse.swt.internal.DPIUtil"); // NOSONAR
			Method method = clazz.getMethod("autoScaleUp", int.class);
			scaled = (((Integer)method.invoke(null, 100))!=100);
		} catch( Throwable th ) {/* Ignore */}
	}//initScale

	/**
	 * Scale based on font and pixel size.
	 *
	 * @param pix Pixel
	 * @return Scaled pixel
	 */
	private int scale(int pix) {
		// Rounds pix*pixelFactor/16 to nearest: with factor 20, scale(360) = (7200+8)/16 = 450 and
		// scale(50) = (1000+8)/16 = 63.
		return scaled? pix : ((pix*pixelFactor)+8)/16;
	}//scale

	//-----------------------------------------------------------------------
	// PreferencePage overrides
	//-----------------------------------------------------------------------

	/**
	 * Create contents of the preference page
	 *
	 * @param parent the parent
	 * @return the composite on which the content is placed.
	 */
	@Override
	protected Control createContents(Composite parent) {
		// Must come first, because every scale call below depends on pixelFactor and scaled.
		initScale(parent);

		// Create the page composite
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(layout);

		// Create intro value
		GridData introData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The width hint makes the wrapping intro label break lines at a scaled width instead of
		// growing the page.
		introData.widthHint = scale(360);

		Label label = new Label(composite, SWT.WRAP);
		label.setLayoutData(introData);
		label.setText("Define the optional bind address and the port ranges of the web server for connections from devices.\r\n\r\n"); // $NON-NLS-0$

		// $nls-off$
		String extUrlHint = "The external web server URL, including protocol and potential port number.\n\n"+
							"This setting must be set if the retrieval of the local host name e.g. does not include\n"+
							"the domain DNS suffix, or that the name is known on external nets differently than on\n"+
							"the internal network. This host name is typically used for the OAuth 2.0 authentication\n"+
							"callback URL's.";

		// Create the layout and tool item
		layout = new GridLayout(2, false);
		layout.marginTop = 5;

		Group extURLGroup = new Group(composite, SWT.NONE);
		extURLGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		extURLGroup.setText("External server URL");
		extURLGroup.setLayout(layout);

		// Label
		GridData extUrlLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label = new Label(extURLGroup, SWT.NONE);
		label.setText("&External server URL:");
		label.setToolTipText(extUrlHint);
		label.setLayoutData(extUrlLabelData);

		// Text
		extServerUrlText = new Text(extURLGroup, SWT.BORDER | SWT.SINGLE);
		extServerUrlText.setToolTipText(extUrlHint);
		extServerUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Typing validates without lookups; leaving the field validates with DNS resolution.
		extServerUrlText.addListener(SWT.Modify, modifyListener);
		extServerUrlText.addListener(SWT.FocusOut, event -> validate(true));

		// Resolve the local host name on a virtual thread and update the
		// hint in the UI thread when it is known.
		Shell shell = extServerUrlText.getShell();
		// The host lookup can block on DNS, so it runs off the UI thread; the result goes into the
		// volatile detectedHost, and updateHint runs on the display thread via asyncExec.
		VirtualThreads.getVirtualThreads().startThread(() -> {
			String localName = null;
			try {
				// The canonical name is tried first and the plain host name second; if both throw,
				// nothing is stored and the hint stays empty.
				localName = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase(Locale.ENGLISH);
			} catch( Throwable tx ) {
				try {
					localName = InetAddress.getLocalHost().getHostName().toLowerCase(Locale.ENGLISH);
				} catch( Throwable th ) {/* NOSONAR Ignore */}
			}//yrt
			if ( localName!=null ) {try {
				detectedHost = localName;
				// The page may be closed before the lookup ends, so the shell and the text are
				// checked for disposal, and any exception from a display disposed in between is
				// swallowed.
				if (!shell.isDisposed()) {
					shell.getDisplay().asyncExec(() -> {
						if (!extServerUrlText.isDisposed())
							updateHint();
					});
				}//fi
			} catch( Throwable th ) {/* Ignore */}}
		});

		// Create the layout and tool item
		layout = new GridLayout(2, false);
		layout.marginTop = 5;

		Group bindGroup = new Group(composite, SWT.NONE);
		bindGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		bindGroup.setText("Bind and Compression");
		bindGroup.setLayout(layout);

		// Label
		GridData bindLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label = new Label(bindGroup, SWT.NONE);
		label.setText("&Host name/address:");
		label.setLayoutData(bindLabelData);

		// Align second column
		int labelWidth = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x+5;
		extUrlLabelData.widthHint = labelWidth;
		bindLabelData.widthHint = labelWidth;

		// Text
		bindText = new Text(bindGroup, SWT.BORDER);
		bindText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		bindText.addListener(SWT.Modify, modifyListener);
		bindText.addListener(SWT.FocusOut, event -> validate(true));

		// Enable gzip
		gzipButton = new Button(bindGroup, SWT.CHECK);
		gzipButton.setText("Enable G&zip compression");
		gzipButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

		// Create the layout for http
		layout = new GridLayout(2, false);
		layout.marginTop = 5;

		GridData groupData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		groupData.verticalIndent = 5;

		Group httpGroup = new Group(composite, SWT.NONE);
		httpGroup.setLayoutData(groupData);
		httpGroup.setText("HTTP port range");
		httpGroup.setLayout(layout);

		// Label
		GridData startLabelData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		startLabelData.widthHint = labelWidth;

		label = new Label(httpGroup, SWT.NONE);
		label.setLayoutData(startLabelData);
		label.setText("&Start:");

		// Start spinner
		int spinnerWidth = scale(50);

		// The row composite holds the start spinner, the End label and the end spinner in its own
		// three columns; a span of 1 fills the second column of the two-column HTTP group.
		Composite httpRow = createRowContainer(httpGroup, 1);

		httpStartSpinner = createSpinner(httpRow, spinnerWidth);

		// End label
		label = new Label(httpRow, SWT.NONE);
		label.setText("   End:");

		// End spinner
		httpEndSpinner = createSpinner(httpRow, spinnerWidth);

		// Create the layout for https
		layout = new GridLayout(3, false);
		layout.marginTop = 5;

		groupData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		groupData.verticalIndent = 5;

		Group httpsGroup = new Group(composite, SWT.NONE);
		httpsGroup.setLayoutData(groupData);
		httpsGroup.setText("HTTPS port range");
		httpsGroup.setLayout(layout);

		// Label
		startLabelData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		startLabelData.widthHint = labelWidth;

		label = new Label(httpsGroup, SWT.NONE);
		label.setLayoutData(startLabelData);
		label.setText("Start:");

		// The HTTPS group has three columns (label, field, Browse), so its row spans two columns
		// beside the Start label.
		Composite httpsRow = createRowContainer(httpsGroup, 2);

		httpsStartSpinner = createSpinner(httpsRow, spinnerWidth);

		// End label
		label = new Label(httpsRow, SWT.NONE);
		label.setText("   End:");

		// End spinner
		httpsEndSpinner = createSpinner(httpsRow, spinnerWidth);

		// Key store label
		label = new Label(httpsGroup, SWT.NONE);
		label.setText("PKCS#12 identity:");

		GridData keyStoreData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		keyStorePathText = new Text(httpsGroup, SWT.BORDER);
		keyStorePathText.setLayoutData(keyStoreData);
		keyStorePathText.addListener(SWT.Modify, modifyListener);

		// Browse button
		Button browseButton = new Button(httpsGroup, SWT.PUSH);
		browseButton.setText("   Browse   ");
		browseButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// Opens a file dialog at the current path, filtered to .p12 and .pfx first; a chosen file
		// replaces the text, whose Modify listener revalidates, and cancel returns null and
		// changes nothing.
		browseButton.addListener(SWT.Selection, event -> {
			FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
			fileDialog.setFileName(keyStorePathText.getText());
			fileDialog.setFilterExtensions( new String[]{"*.p12;*.pfx", "*.*"});
			String file = fileDialog.open();
			if (file!=null)
				keyStorePathText.setText(file);
		});

		// Password label
		label = new Label(httpsGroup, SWT.NONE);
		label.setText("Password:");

		GridData passwordData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		passwordText = new Text(httpsGroup, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(passwordData);
		passwordText.addListener(SWT.Modify, modifyListener);

		// Filler for the third column
		label = new Label(httpsGroup, SWT.NONE);

		// Live status: the ports in use and what this workspace last used
		layout = new GridLayout(2, false);
		layout.marginTop = 5;

		groupData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		groupData.verticalIndent = 5;

		Group portsGroup = new Group(composite, SWT.NONE);
		portsGroup.setLayoutData(groupData);
		portsGroup.setText("Ports in use");
		portsGroup.setLayout(layout);

		portsInUseLabel = new Label(portsGroup, SWT.WRAP);
		// Spans both columns above the row that holds the offset label and the Forget button.
		GridData portsData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		portsData.widthHint = scale(360);
		portsInUseLabel.setLayoutData(portsData);

		portOffsetLabel = new Label(portsGroup, SWT.WRAP);
		GridData portOffsetData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		portOffsetData.widthHint = scale(280);
		portOffsetLabel.setLayoutData(portOffsetData);

		// Forget this workspace's port, so its next start takes a fresh one
		forgetButton = new Button(portsGroup, SWT.PUSH);
		forgetButton.setText("  &Forget  ");
		forgetButton.setToolTipText("Forget the port this workspace used last: its next start takes the first port no other workspace uses."); // $NON-NLS-0$
		// After the server forgets the port, refreshPortStatus redraws both labels and recomputes
		// whether Forget stays enabled.
		forgetButton.addListener(SWT.Selection, event -> {
			InternalWebServer.getInstance().forgetWorkspacePort();
			refreshPortStatus();
		});

		// Designer access policy
		layout = new GridLayout(1, false);
		layout.marginTop = 5;

		groupData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		groupData.verticalIndent = 5;

		Group designerGroup = new Group(composite, SWT.NONE);
		designerGroup.setLayoutData(groupData);
		designerGroup.setText("Designer access");
		designerGroup.setLayout(layout);

		// $nls-off$
		String designerHint =
			"Off (the default): the external-browser Designer page, its ?panel= views and the Panel Editor's WebSocket\n"+
			"answer only this computer; another computer gets a 403 page naming this setting.\n\n"+
			"/apps, iiziRun Developer, Cast to Device and the Design Viewer stay reachable from the network either way.\n"+
			"Takes effect at once, without restarting the web server.";

		// Saved as allowRemoteDesigner by storeSettings; the explanation lives only in the
		// tooltip.
		remoteDesignerButton = new Button(designerGroup, SWT.CHECK);
		remoteDesignerButton.setText("Allow the &Designer from other computers");
		remoteDesignerButton.setToolTipText(designerHint);

		// Create the layout for the string cache
		layout = new GridLayout(3, false);
		layout.marginTop = 5;

		groupData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		groupData.verticalIndent = 5;

		Group cacheGroup = new Group(composite, SWT.NONE);
		cacheGroup.setLayoutData(groupData);
		cacheGroup.setText("Client string caching");
		cacheGroup.setLayout(layout);

		// Max count
		GridData cacheCountLabelData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		cacheCountLabelData.widthHint = labelWidth;

		label = new Label(cacheGroup, SWT.NONE);
		label.setLayoutData(cacheCountLabelData);
		label.setText("&Maximum count:");

		// Max count spinner
		GridData cacheCountData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		cacheCountData.widthHint = spinnerWidth;

		cacheCountSpinner = new Spinner(cacheGroup, SWT.BORDER);
		cacheCountSpinner.setLayoutData(cacheCountData);
		cacheCountSpinner.addListener(SWT.Modify, modifyListener);
		// Each text limit matches the digit count of its maximum: 4 for 8192, 2 for 64, 3 for 256,
		// and 5 for the port spinners' 65534.
		cacheCountSpinner.setTextLimit(4);

		label = new Label(cacheGroup, SWT.NONE);
		label.setText("    (10 to 8192)");

		// Min length
		GridData cacheMinData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		cacheMinData.widthHint = spinnerWidth;

		label = new Label(cacheGroup, SWT.NONE);
		label.setText("&Minimum length:");

		cacheMinSpinner = new Spinner(cacheGroup, SWT.BORDER);
		cacheMinSpinner.setLayoutData(cacheMinData);
		cacheMinSpinner.addListener(SWT.Modify, modifyListener);
		cacheMinSpinner.setTextLimit(2);

		label = new Label(cacheGroup, SWT.NONE);
		label.setText("    (7 to 64)");

		// Max length
		GridData cacheMaxData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		cacheMaxData.widthHint = spinnerWidth;

		label = new Label(cacheGroup, SWT.NONE);
		label.setText("&Maximum length:");

		cacheMaxSpinner = new Spinner(cacheGroup, SWT.BORDER);
		cacheMaxSpinner.setLayoutData(cacheMaxData);
		cacheMaxSpinner.addListener(SWT.Modify, modifyListener);
		cacheMaxSpinner.setTextLimit(3);

		label = new Label(cacheGroup, SWT.NONE);
		label.setText("    (min+1 to 256)");

		// Verbose tracing
		verboseButton = new Button(cacheGroup, SWT.CHECK);
		verboseButton.setText("&Verbose tracing for web socket communication");
		verboseButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

		// Apply button
		applyButton = new Button(composite, SWT.PUSH);
		applyButton.setText("   Apply and Restart web server   ");
		// Runs full validation, storing, the restart under a progress dialog and a status refresh
		// in that order; invalid input returns early, so nothing is stored or restarted.
		applyButton.addListener(SWT.Selection, event -> {
			if (!validate(true))
				return;

			// Update webserver
			storeSettings();

			// Restarting the server may take a while, so use a progress dialog here
			ProgressMonitorDialog progress = new ProgressMonitorDialog(getShell());
			try {
				// run(true, false, ...) forks the restart onto a non-UI thread with no cancel
				// button; a non-null error from restartWebServer is logged and rethrown as
				// InvocationTargetException to reach the catch below.
				progress.run(true, false, (IProgressMonitor monitor) -> {

					// Need to restart the webserver
					String error = InternalWebServer.getInstance().restartWebServer();
					if (error!=null) {
						ILog.SEVERE(WSPreferencePage.this.getClass(), "Failed restarting web server: "+error);
						throw new InvocationTargetException( new Exception(error));
					}//fi
				});
			} catch( InterruptedException ix ) {
				/* Ignore */
			} catch( InvocationTargetException ix ) {
				// The wrapped Exception carries the restart error as its message; the wrapper is
				// used only when no cause is set.
				Throwable t = ix.getCause();
				if (t==null)
					t = ix;
				refreshPortStatus(); // NOSONAR the error says why; show what is bound now anyway

				// Show to user
				ErrorDialog.openError(getShell(), "Web Server Restart Error", "Failed restarting web server.", new Status( IStatus.ERROR, InternalWebServer.PLUGIN_ID, t.getMessage(), t ));
				return;
			}//yrt

			// Also reached after an InterruptedException, which is only ignored, so that case too
			// ends with the success message.
			refreshPortStatus();
			MessageDialog.openInformation(getShell(), "Web Server Restarted", "The web server has successfully been restarted.");
		});

		// Loading runs after every widget exists because the Modify listeners attached above call
		// validate, which reads all the fields.
		loadSettings(preference);
		// Returns at once unless the background host lookup has already finished.
		updateHint();
		refreshPortStatus();

		// A -Dcom.zaltenex.webserver.port override holds one port for the whole
		// run: the stored range is not used, so the range spinners are disabled
		// and say why.
		if (Preference.isPortOverridden()) {
			String why = "Overridden by -Dcom.zaltenex.webserver.port for this run: the range is not used";
			// The spinners still load their stored values, and storeSettings still saves them on
			// apply; they are only locked against editing.
			for (Spinner spinner : new Spinner[] { httpStartSpinner, httpEndSpinner, httpsStartSpinner, httpsEndSpinner }) {
				spinner.setEnabled(false);
				spinner.setToolTipText(why);
			}
		}//fi

		// Same for -Dcom.zaltenex.webserver.bind: the stored bind host is
		// ignored for this run
		if (Preference.isBindOverridden()) {
			// The stored bind host still loads and is still saved; the tooltip names the system
			// property value in force.
			bindText.setEnabled(false);
			bindText.setToolTipText("Overridden by -Dcom.zaltenex.webserver.bind="+System.getProperty(Preference.PROP_BIND)+" for this run");
		}//fi

		return composite;
	}//createContents

	/**
	 * Add / return a row container for a label, a spinner and a label
	 *
	 * @param parent Parent
	 * @param colSpan Column span
	 *
	 * @return Composite
	 */
	private static Composite createRowContainer(Composite parent, int colSpan) {
		// Zero margins keep the row's spinners aligned with the labels in the group's first
		// column.
		Composite subComposite = new Composite(parent, SWT.NONE);
		GridLayout containerLayout = new GridLayout(3, false);
		containerLayout.marginHeight=0;
		containerLayout.marginWidth=0;
		subComposite.setLayout(containerLayout);
		subComposite.setLayoutData( new GridData(SWT.LEFT, SWT.CENTER, false, false, colSpan, 1) );
		return subComposite;
	}//createRowContainer

	/**
	 * Factory method for creating spinners
	 *
	 * @param parent Parent
	 * @param width Preferred width
	 *
	 * @return Created spinner
	 */
	private Spinner createSpinner( Composite parent, int width ) {
		GridData gData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gData.widthHint = width;

		Spinner spinner = new Spinner(parent, SWT.BORDER);
		spinner.setLayoutData(gData);
		spinner.addListener(SWT.Modify, modifyListener);
		// Five digits fit the 65534 maximum.
		spinner.setTextLimit(5);

		return spinner;
	}//createSpinner

	/**
	 * Show the bound-port status from the instance registry: what is held
	 * right now, the other live instances, and the ports this workspace
	 * last used.
	 */
	private void refreshPortStatus() {
		// Returns when the label is not yet built or is already disposed.
		if ( portsInUseLabel==null || portsInUseLabel.isDisposed() )
			return;

		InternalWebServer ws = InternalWebServer.getInstance();
		ZalteNexInstances reg = ws.getInstances();

		// A port of 0 means no running server; the text then carries the start failure if one is
		// known.
		int wsPort = ws.getWebServerPort();
		StringBuilder b = new StringBuilder();
		if ( wsPort==0 ) {
			String error = ws.getStartFailure();
			b.append("Not running.").append(error!=null ? ' '+error : "");
		} else {
			b.append("In use now: HTTP ").append(wsPort); // $NON-NLS-0$
			int wssPort = ws.getSecureWebServerPort();
			if ( wssPort!=0 )
				b.append(", HTTPS ").append(wssPort); // $NON-NLS-0$
			int h3Port = ws.getHttp3Port();
			if ( h3Port!=0 )
				b.append(" (HTTP/3 on UDP ").append(h3Port).append(')'); // $NON-NLS-0$
			// Say what the address is, not just that there is one
			String bind = preference.getEffectiveBindAddress();
			b.append( bind!=null && !bind.isEmpty()
					? ", bound to "+bind : ", on all interfaces" ); // $NON-NLS-0$ $NON-NLS-1$
			// Under a port override the range is not in use, so no holder is looked up; otherwise
			// a positive bound offset means the configured start port was taken, and the registry
			// holder is named, or a generic reason is shown if none is recorded.
			if ( Preference.isPortOverridden() ) {
				b.append(", overridden by -D").append(Preference.PROP_PORT);
			} else if ( ws.getBoundOffset()>0 ) {
				ZalteNexInstances.Instance holder = reg.holderOf(preference.wsPort);
				b.append(" (").append(preference.wsPort).append(" held by ") // $NON-NLS-0$ $NON-NLS-1$
				 .append( holder!=null ? holder.describe() : "another program or kept for another workspace" ); // $NON-NLS-0$
				b.append(')');
			}//fi
			b.append('.');
		}//fi
		// Each other live instance in the registry adds its own line with its HTTP port and, when
		// nonzero, its HTTPS port.
		for ( ZalteNexInstances.Instance other : reg.liveOthers() ) // $NON-NLS-0$
			b.append( "\n").append(other.describe()).append(": HTTP ")
			 .append(other.httpPort()).append( other.httpsPort()!=0 ? ", HTTPS "+other.httpsPort() : "" )
			 .append('.');
		portsInUseLabel.setText(b.toString());

		// A negative offset means this workspace has no recorded port; otherwise the ports are the
		// stored start ports plus the offset, so starts 8080 and 8443 with offset 2 show HTTP 8082
		// and HTTPS 8445.
		int offset = preference.wsPortOffsetLast;

		// -Dcom.zaltenex.webserver.port overrules the stored range for the
		// whole run, so the offset bookkeeping is moot - say so instead
		if ( Preference.isPortOverridden() )
			portOffsetLabel.setText("Overridden by -Dcom.zaltenex.webserver.port="+System.getProperty(Preference.PROP_PORT)
								 	+" for this run: the range is not used."); // $NON-NLS-0$
		else if ( offset>=0 )
			portOffsetLabel.setText("This workspace last used HTTP "+(preference.wsPort+offset)+" and HTTPS "+(preference.wsSecurePort+offset)+"."); // $NON-NLS-0$ $NON-NLS-1$
		else
			portOffsetLabel.setText("This workspace has no port of its own yet."); // $NON-NLS-0$

		// Nothing to forget under an override: the range is not in control
		forgetButton.setEnabled( offset>=0 && !Preference.isPortOverridden() );

		// Relayout for the changed label texts
		portsInUseLabel.getParent().layout(true, true);
	}//refreshPortStatus

	/**
	 * LoadSettings into gui
	 *
	 * @param pref Source
	 */
	private void loadSettings(Preference pref) {
		// A null URL or bind host becomes an empty string, since SWT Text.setText rejects null.
		String value = pref.extServerURL;
		extServerUrlText.setText(value != null ? value : ""); // $NON-NLS-1$

		value = pref.bindAddress;
		bindText.setText(value != null ? value : ""); // $NON-NLS-1$

		// Port ranges with one-based values
		httpStartSpinner.setValues(pref.wsPort, 1, 65534, 0, 1 ,10);
		// setValues takes the selection, minimum, maximum, digits, increment and page increment,
		// so each port spinner steps by 1 and pages by 10.
		httpEndSpinner.setValues(pref.wsPortEnd, 1, 65534, 0, 1 ,10);
		httpsStartSpinner.setValues(pref.wsSecurePort, 1, 65534, 0, 1 ,10);
		httpsEndSpinner.setValues(pref.wsSecurePortEnd, 1, 65534, 0, 1 ,10);

		// Passed straight to setText, so the key store path and password must be non-null here.
		keyStorePathText.setText(pref.keyStore);
		passwordText.setText(pref.password);
		gzipButton.setSelection(pref.useGzip);
		cacheCountSpinner.setValues(pref.cacheCount, 10, 8192, 0, 1, 10);
		cacheMinSpinner.setValues(pref.cacheMin, 7, 64, 0, 1, 1);
		// The floor of 8 is the smallest maximum that passes validate's min+1 rule with the
		// minimum's floor of 7.
		cacheMaxSpinner.setValues(pref.cacheMax, 8, 256, 0, 1, 1);
		verboseButton.setSelection(pref.doVerboseTrace);
		remoteDesignerButton.setSelection(pref.allowRemoteDesigner);
	}//loadSettings

	@Override
	protected void performDefaults () {
		// Defaults come from a fresh Preference reset to its defaults and only fill the widgets;
		// the shared preference and the store change only on Apply or OK.
		Preference preferences = new Preference();
		preferences.resetDefaults();
		loadSettings( preferences );
	}//performDefaults

	/**
	 * Apply validates with lookups and a key store load before storing; unlike the Apply and
	 * Restart button it does not restart the server.
	 */
	@Override
	protected void performApply () {
		// Validate
		if (!validate(true))
			return;

		// Store settings
		storeSettings();
	}//performApply

	/**
	 * Store form setting values.
	 */
	private void storeSettings() {
		// Copies every widget into the shared Preference instance, then persists them with one
		// saveToStore call; every caller validates first.
		preference.extServerURL = extServerUrlText.getText();
		preference.bindAddress = bindText.getText();
		preference.wsPort = httpStartSpinner.getSelection();
		preference.wsPortEnd = httpEndSpinner.getSelection();
		preference.wsSecurePort = httpsStartSpinner.getSelection();
		preference.wsSecurePortEnd = httpsEndSpinner.getSelection();
		preference.keyStore = keyStorePathText.getText();
		preference.password = passwordText.getText();
		preference.useGzip = gzipButton.getSelection();
		preference.cacheCount = cacheCountSpinner.getSelection();
		preference.cacheMin = cacheMinSpinner.getSelection();
		preference.cacheMax = cacheMaxSpinner.getSelection();
		preference.doVerboseTrace = verboseButton.getSelection();
		preference.allowRemoteDesigner = remoteDesignerButton.getSelection();

		preference.saveToStore();
	}//storeSettings

	/**
	 * OK keeps the dialog open while validation fails, leaving the error message shown.
	 */
	@Override
	public boolean performOk () {

		// Validate
		if (!validate(true))
			return false;

		// Store settings
		storeSettings();

		return true;
	}//performOk

	/**
	 * Widgets are never written back on cancel, so the shared Preference keeps its last stored
	 * values.
	 */
	@Override
	public boolean performCancel () {
		return true;
	}//performCancel

	/**
	 * Brought on screen
	 */
	@Override
	public void setVisible( boolean visible ) {
		// When WSAcmePage.keyStoreDefined is set, the key store path and password are reloaded
		// from the shared Preference each time the page is shown; clearing the flag first makes
		// this happen once per flag, and the null check skips calls before createContents.
		super.setVisible(visible);

		if (WSAcmePage.keyStoreDefined && keyStorePathText!=null) {
			WSAcmePage.keyStoreDefined = false;
			keyStorePathText.setText(preference.keyStore);
			passwordText.setText(preference.password);
		}//fi
	}//setVisible
}//class WSPreferencePage
