/*
 * Shows the device's public IPv4 and IPv6 addresses, host name, local IPv4 address, gateway, DNS
 * servers and Wi-Fi signal in one Android screen, plus an options menu, a share button and a
 * one-time rating prompt. A refresh task started in onCreate is handed this activity; refresh()
 * skips work while paused, otherwise updates network details and advances the countdown in tick().
 * tick() clears the shown addresses and starts fetchIpv4, fetchIpv6 and showLocalAddresses every
 * 300 ticks, or at once after the refresh button is pressed. The two fetches run as AsyncTasks
 * that read a JSON body from a configurable URL, and the fetchingIpv4 and fetchingIpv6 flags keep
 * each from overlapping itself. The fields ipv4Address, ipv6Address, secondsElapsed and paused are
 * the state these methods share, and the share and refresh buttons are enabled from it.
 */
package cz.renvilin.whatismyipaddress;

import stats.StatsReporter;

import refresh.RefreshTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {

	 /**
	  * Both statics are set in onCreate; later code uses appContext for package lookups and
	  * instance as the owner of the open-URL dialog, so neither is valid before onCreate runs.
	  */
	 private static Context appContext;
	 private static MainActivity instance;


	Menu optionsMenu;
	
	int tickCount = 0;

	String encodedValue = "Q4Qy+Wn5AdOohIB3ar/Km9rTFbmTqwRQe3Qv9wa5PlQYgrxseBh50sDl7dJleBn2Cz/E70X0kJT4+WRfCg7z64HXTGpNopUNeySx4sTK8Taw/yE6";
    	
	/**
	 * Last Wi-Fi RSSI in dBm, reset to 0 at the start of each network update.
	 */
	int signalStrength = 0;
	/**
	 * Stays -1 until a connection type is first recognised; the values match
	 * ConnectivityManager.TYPE_MOBILE and TYPE_WIFI.
	 */
	int networkType = -1; // 0 = mobile, 1 = WIFI
	

	/**
	 * Drives the 300-tick refresh cycle in tick(); a value of 1 marks the start of a cycle.
	 */
	private int secondsElapsed = 0;
	
	/**
	 * The refresh button's own text, captured on the first tick so that each countdown suffix is
	 * added to the plain label rather than to the previous suffix.
	 */
	private String buttonLabel = "";

	private boolean signatureValid = false;
	private int signatureHash = 0;
	
	/**
	 * Each flag stops a second request of the same kind from starting while one is running; the
	 * IPv4 flag also freezes the countdown and disables the refresh button.
	 */
	boolean fetchingIpv4 = false;
	boolean fetchingIpv6 = false;

	/**
	 * Reused on every share click; its type and extras are overwritten each time.
	 */
	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	
	/**
	 * An empty string means no address is known yet; the share button stays unclickable while
	 * ipv4Address is empty.
	 */
	String ipv4Address = "";
	String ipv6Address  = "";
	
	
	// rating request
	long startTimeSeconds = System.currentTimeMillis() / 1000L;
	/**
	 * 86400 seconds is one day, counted from the first run before the rating dialog may appear.
	 */
	int reviewDelaySeconds = 86400;

		
	private String packageName = "";

	/**
	 * Set by onPause and cleared by onResume; refresh() does nothing while it is true.
	 */
	boolean paused = false;

	int orientation = 0;

	String lastResult = "";
	
	/**
	 * Lower-case country code of the default locale, for example "cz"; menu item 3 picks its
	 * target app from it.
	 */
	String countryCode = "";
	String[] specialCountries = { "jp" };

	boolean active = false;
	
	private boolean checked = false;
	
	boolean enabled = false;

	private String encodedData = "AAOCAQ8AMIIBCgKCAQEAytZlaOgAowzJjpC7QVPbECKLFV65dG5BdgytyhuG";

	boolean ready = false;
	
	private boolean initializing = true;
	
	String[] euCountryCodes = { "at", "be", "bg", "cy", "cz", "de", "dk", "ee", "es",  "fi", "fr", "gb", "gr", "hr", "hu", "ie", "is", "it", "li", "lt", "lu", "lv", "mt", "nl", "no",   "pl", "pt", "ro", "se", "si", "sk", "eu" };
	

	
	
	/**
	 * Reads this package's signing certificates and returns true as soon as one has the expected
	 * hashCode; signatureHash keeps the last hash examined, and any exception gives false.
	 */
	private boolean checkSignature () 
	{
		PackageInfo packageInfo = null;
		try {
			packageInfo = appContext.getPackageManager().getPackageInfo (appContext.getPackageName(), PackageManager.GET_SIGNATURES);
			
			Signature[] signatures = packageInfo.signatures;
	        
	        for (Signature signature : signatures)
	        {
	        	signatureHash=signature.hashCode();
	        	if (signatureHash==439980726) {
		        	return true;
	            }	        		        	
	        	
	        }		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}
		
	
	
	/**
	 * Masking with 0xFF turns a signed byte such as -64 into 192 instead of a negative number.
	 */
	public static int toUnsigned(byte b)
	{
	   return b & 0xFF;
	}
		
    
    /**
     * Item ids 1 to 3 come from onPrepareOptionsMenu; each case launches an installed app or opens
     * a store page, and the call is then passed on to the superclass.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {    	
    	switch (item.getItemId())
    	{
    		// Chooses the speed-test app, using a different package when the locale country is
    		// "cz"; if the app is not installed, its store web page is opened instead.
    		case 3:
                {
                	String app = "net.meter.android";
                	if (countryCode.equals("cz"))
                	{
                		app = "cz.renvilin.rychlost";
                	}
                	
					
					PackageManager manager = appContext.getPackageManager();
				    Intent i = manager.getLaunchIntentForPackage( app );
				    if (i == null)
				    {
				    	startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=" + app)));  					    	
				    	
				    } else
				    {
				    	appContext.startActivity(i);
				    }            
                }
    		
    			break;
    		// Tries two packages in turn and launches whichever is installed; if neither is, it
    		// opens a market: URI and, when no activity handles that scheme, falls back to the
    		// https store page.
    		case 2:
                {
                	String app = "info.wifianalyzer.pro";
                	    			
					PackageManager manager = appContext.getPackageManager();
				    Intent i = manager.getLaunchIntentForPackage( app );
				    if (i == null) {
				    	app = "cz.renvilin.wifianalyzer";
				    	manager = appContext.getPackageManager();
				    	i = manager.getLaunchIntentForPackage( app );
				    	if (i == null) {
					    	try {
					    		startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + app)));  
					    	} catch (Exception e) {
						    	startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=" + app)));					    		
					    	}	
				    	} else {
				    		appContext.startActivity (i);
				    	}
				    	
				    } else
				    {
				    	appContext.startActivity(i);
				    }            
                }
    			break;
    		case 1:
		    	startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/developer?id=Renvilin")));

    			break;   		
    	}


		return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * The positive button opens this app's store listing through a market: URI, with the https
     * page as a fallback; the negative button only dismisses the dialog.
     */
    public void showRateDialog ()
    {
    	dialog = new AlertDialog.Builder(this).setTitle(R.string.review_dialog_title)
		.setMessage(R.string.review_dialog_text)
		.setPositiveButton(R.string.review, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try {
					Intent intent = new Intent(	Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
					startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(	Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
					startActivity(intent);				
				}
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
    }
    

    AlertDialog dialog;

    /**
     * Called on every onResume; reports the app id, screen name and referrer host, and catches
     * every exception so that reporting cannot interrupt the activity.
     */
    public void sendReferrerStats ()
    {		    	
    	try {
        	int appId = 26880;
    		
    		try {
	    		StatsReporter receiver = new StatsReporter(15);


	    		String reffer = "";
	    		try {
		    		// When there is no referrer, the exception raised here is caught and the host
		    		// stays empty.
		    		reffer = this.getReferrer().getHost().toString();
	    		} catch (Exception e) {
	    		}
	
	    		receiver.report(appContext,appId,"main","cz.renvilin.whatismyipaddress", "8.02", reffer);
    		} catch (Exception e) {
    		}
		} catch (Exception e) {
		}	    	
    }

    
    /**
     * Converts a DHCP address int, stored low byte first, to dotted text. For example 0x0101A8C0
     * (16885952) becomes bytes {01, 01, A8, C0}, read backwards as 192.168.1.1. Zero gives an
     * empty string.
     */
    public String intToIp(int ip) {
    	if (ip != 0)
    	{
        	// ByteBuffer writes big-endian, so index 3 holds the lowest byte, which DHCP uses for
        	// the first octet.
        	byte[] bytes = ByteBuffer.allocate(4).putInt(ip).array();
        	return Integer.toString (toUnsigned(bytes[3])) + "." + Integer.toString (toUnsigned(bytes[2])) + "." + Integer.toString (toUnsigned(bytes[1])) + "." + Integer.toString (toUnsigned(bytes[0]));
    		 
    	} else
    	{
    		return "";
    	}
    }

    String pendingUrl;
    
    public void showOpenUrlDialog (final String url0)
    {
		// The URL is kept in a field because the click listener reads it only when the user
		// confirms.
		this.pendingUrl = url0;
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
	    builder.setMessage(R.string.goToWeb) 
	    .setPositiveButton(R.string.open, new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int id)
	    	{	    		
	    		// A URL that no activity can open is ignored, and the dialog simply closes.
	    		try {
	    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUrl));
	    			startActivity(intent);
	    		} catch (Exception e) {			    		
	    		}
	    	}
	    })
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int id)
	    	{
	    	// cancel
	    	}
	    });	
	    builder.create();
	    builder.show();		    	

    }

    
    
    // network information update
    public void updateNetworkInfo ()
    {
    	// Once a mobile connection has been recorded below, every later call ends here.
    	if (networkType == ConnectivityManager.TYPE_MOBILE)
    	{
    		// mobile network details are not refreshed
    		return;
    	}
    	try {
    		// Networks without an RSSI reading therefore plot as Math.abs(0 + 100) = 100 on the
    		// graph.
    		signalStrength = 0;			
			ConnectivityManager connMgr = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	        
		    // With no active network this throws, and the catch at the end leaves all views
		    // unchanged.
		    String typeName = connMgr.getActiveNetworkInfo().getTypeName();
		    
		    ((TextView) findViewById(R.id.netInfo)).setText(typeName);						  
		    
			String name = "";
			String roaming = "";
			String signalText = "";
			
			if (connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE)
			{
				// The signal graph is removed only while no type has been recorded, so this
				// happens on the first mobile detection and at most once.
				if (networkType == -1)
				{
					GrafView graph = findViewById(R.id.signalGraph);									
					ViewManager manager = (ViewManager) graph.getParent();
					manager.removeView(graph);								
				}
				
				networkType = ConnectivityManager.TYPE_MOBILE;
				
		  		name = connMgr.getActiveNetworkInfo().getExtraInfo();
		  		
		  		if (connMgr.getActiveNetworkInfo().isRoaming())
		  		{
		  			roaming = " - roaming"; 
		  		}
		  		
		  		
		  		((TextView) findViewById(R.id.routerIP)).setText("not available");
		  		((TextView) findViewById(R.id.dns)).setText("not available");

			} else if (connMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)		    
			{
		  		WifiManager wifi = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE); 

		  		WifiInfo info = wifi.getConnectionInfo();
		  		
		  		if (info != null)
		  		{
		  			name = info.getSSID();
		  		} else
		  		{
		  			name = "";
		  		}
		  		
		  		// A zero gateway or DNS value means DHCP supplied none, and the view keeps its
		  		// earlier text.
		  		if (wifi.getDhcpInfo().gateway != 0)
		  		{
		  			((TextView) findViewById(R.id.routerIP)).setText(intToIp(wifi.getDhcpInfo().gateway));
		  		}

		  		String dns = "";
		  		
		  		if (wifi.getDhcpInfo().dns1 != 0)
		  		{
		  			dns += intToIp(wifi.getDhcpInfo().dns1);
		  		}
		  		
		  		if (wifi.getDhcpInfo().dns2 != 0)
		  		{
		  			// With both DNS servers present the text becomes "first, second"; with only
		  			// dns2 present there is no separator.
		  			if (dns != "")
		  			{
		  				dns += ", ";
		  			}
		  			dns += intToIp(wifi.getDhcpInfo().dns2);
		  		}
		  		
		  		if (dns != "")
		  		{
		  			((TextView) findViewById(R.id.dns)).setText(dns);
		  		}
		  		
		  		// Only a nonzero RSSI marks the network as Wi-Fi and adds a suffix such as ": -65
		  		// dBm".
		  		if (wifi.getConnectionInfo().getRssi() != 0)
		  		{
			  		networkType = ConnectivityManager.TYPE_WIFI;
			  		signalStrength = wifi.getConnectionInfo().getRssi(); 
			  		signalText = ": " + Integer.toString(signalStrength) + " dBm";
		  		}
			}

	    
		    // The final line reads, for example, "WIFI ("home"): -65 dBm" or "MOBILE LTE (apn) -
		    // roaming", and empty parts are dropped.
		    String type = connMgr.getActiveNetworkInfo().getSubtypeName();
		  
		    ((TextView) findViewById(R.id.netInfo)).setText (typeName + (!TextUtils.isEmpty(type) ? " " + type : "") + (!TextUtils.isEmpty(name) ? " (" + name + ")" : "") + signalText + roaming);						  

			GrafView graph;
    		graph = findViewById(R.id.signalGraph);									
    		// Shifts dBm into a positive range: -65 dBm plots as |-65 + 100| = 35.
    		graph.setNewValue(Math.abs(signalStrength + 100));


		} catch (Exception e) {
			System.out.println(e.toString());			
		}
    }

    
   
	
    /**
     * The counter does not advance while an IPv4 fetch is running, so the countdown pauses during
     * network waits.
     */
    public void tick ()
	{
    	if (!fetchingIpv4)
    	{
           secondsElapsed++;    		
    	} 
    	   	
       // True on the first tick after start (0 becomes 1) or after a refresh click; the counter is
       // then reset to 1, so the next reload comes 300 ticks later.
       if (secondsElapsed % 300 == 1)
       {    	   
    	   secondsElapsed = 1;
    	   
    	   ipv4Address = "";
    	   TextView ipv4 = findViewById(R.id.ipv4);    	   
    	   ipv4.setText(ipv4Address);
    	   
    	   ipv6Address  = "";
    	   TextView ipv6 = findViewById(R.id.ipv6);
    	   ipv6.setText(ipv6Address);
    	   // IPv6 stays hidden until fetchIpv6 receives an answer that is not an IPv4 address.
    	   ipv6.setVisibility(View.GONE);
    	   
    	   TextView ipLocal = findViewById(R.id.ipLocal);    	   
    	   ipLocal.setText("");
    	   
    	   fetchIpv4();
    	   
    	   fetchIpv6();
    	   
    	   showLocalAddresses ();    	   
       }

       
       Button refreshButton = findViewById(R.id.refresh);
       if (buttonLabel == "")
       {
    	    buttonLabel = refreshButton.getText().toString();
       }
       
       // While IPv4 is loading the label shows "(--s)"; otherwise, for example, secondsElapsed 41
       // shows "(259s)".
       if (fetchingIpv4)
       {
    	    refreshButton.setText(buttonLabel + " (--s)");
       } else
       {
    	    refreshButton.setText(buttonLabel + " (" + Integer.toString(300 - secondsElapsed) + "s)");    	   
       }
	}

    
    /**
     * The flag is set and the button disabled on the UI thread before the task starts; errors and
     * completion clear the flag again, so a failed request never blocks the next one.
     */
    public void fetchIpv4 ()
    {
 
       	if (fetchingIpv4)
       	{
       		return;
       	}
       	
       	// The endpoint can be overridden with the ipv4.server system property.
       	String server = System.getProperty("ipv4.server", "https://api.myip.example/ip.php");
    
       	fetchingIpv4 = true;
        
        updateRefreshButton();
          
        new AsyncTask<Void,Void,String>() {

        	// nacitani dat
 			  protected String doInBackground (Void...params) {
 		    	URL mojeUrl4 = null;
 		        StringBuilder result4 = new StringBuilder();
 		    	try {
 					mojeUrl4 = new URL(server);
 			    		
 		    		HttpURLConnection httpClient = (HttpURLConnection) mojeUrl4.openConnection();
 		            httpClient.setRequestMethod("GET");          
 		            // Read and connect timeouts are each 10 seconds, after which an IOException
 		            // takes the error path.
 		            httpClient.setReadTimeout(10000);
 		            httpClient.setConnectTimeout(10000);

 		            // Lets read the response
 		            
 		            InputStream in = httpClient.getInputStream();
 		            InputStreamReader inputStreamReader = new InputStreamReader(in);	 
 		            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);		 
 		            String line = null;
 		            // The whole body is collected with a newline after each line, ready for the
 		            // JSON parser.
 		            while ((line = bufferedReader.readLine()) != null)
 		                result4.append(line + "\n");
 		            bufferedReader.close();
 		            
 					return result4.toString();
 				} catch (MalformedURLException e) {
 					// The flag is cleared on the worker thread, but the button is updated on the
 					// UI thread because views may only be touched there.
 					fetchingIpv4 = false;
 				   	runOnUiThread(MainActivity.this::updateRefreshButton);
 					e.printStackTrace();
 				} catch (IOException e) {
 					fetchingIpv4 = false;
 				   	runOnUiThread(MainActivity.this::updateRefreshButton);
 					e.printStackTrace();				
 				}
 		    	
 				// An empty result makes the JSONObject constructor throw in onPostExecute, and the
 				// caught exception leaves the address empty.
 				return "";		    	 
 	        }
 			  
 		    // handling data
 	        protected void onPostExecute(String data) {
 	        	
 	        	try {
 	        		fetchingIpv4 = false;
 	        		
 	        	    updateRefreshButton();
 	        		
 	        		// The response must be a JSON object with "ip" and "hostname" string fields.
 	        		JSONObject jsonObj = new JSONObject(data);
 	        		
 	        		ipv4Address = jsonObj.getString("ip").toString();
 	        		
 	        		// Runs after ipv4Address is set, so the share button becomes clickable as soon
 	        		// as an address is known.
 	        		updateShareButton ();

 	        	   	TextView ip4 = findViewById(R.id.ipv4);
 	        	   	ip4.setText(ipv4Address);

 	        	   	TextView hname = findViewById(R.id.hostname);
 	        	   	// If "hostname" is missing, the IP address is already shown and only the host
 	        	   	// name keeps its earlier text.
 	        	   	hname.setText(jsonObj.getString("hostname").toString());
 	            		
 	        	} catch (Exception e) {
 	                if (e.toString() != null)
 	                {
 	                	System.out.println(e.toString());
 	                }
 	        		// nothing to do
 	        	}	        	
 			}
         }.execute();
       	
    }
    

    /**
     * Works like fetchIpv4 but leaves the countdown and the refresh button's state alone, and
     * shows the result only when it is not an IPv4 address.
     */
    public void fetchIpv6 ()
    {
 
       	if (fetchingIpv6)
       	{
       		return;
       	}

       	fetchingIpv6 = true;
       	
       	// The endpoint can be overridden with the ipv6.server system property.
       	String server = System.getProperty("ipv6.server", "https://apiv6.myip.example/ip.php");
       	
       	new AsyncTask<Void,Void,String>() {

       		protected void onPreExecute() {
                super.onPreExecute();
                TextView ip6 = findViewById(R.id.ipv6);
     	   		ip6.setVisibility(View.GONE);
       		}
       		
       		
        	// nacitani dat
 			protected String doInBackground (Void...params) {
 		    	URL mojeUrl6 = null;
 		        StringBuilder result6 = new StringBuilder();
 		    	try {
 					mojeUrl6 = new URL(server);
 			    		
 		    		HttpURLConnection httpClient = (HttpURLConnection) mojeUrl6.openConnection();
 		            httpClient.setRequestMethod("GET");
 		            httpClient.setReadTimeout(10000);
 		            httpClient.setConnectTimeout(10000);

 		            // Lets read the response
 		            InputStream in = httpClient.getInputStream();
 		            InputStreamReader inputStreamReader = new InputStreamReader(in);
 		            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
 		            String line = null;
 		            while ((line = bufferedReader.readLine()) != null)
 		                result6.append(line + "\n");
 		            bufferedReader.close();
 		            
 					return result6.toString();
 				} catch (MalformedURLException e) {
 					fetchingIpv6 = false;
 	 				runOnUiThread(MainActivity.this::updateRefreshButton);
 					e.printStackTrace();
 				} catch (IOException e) {
 					fetchingIpv6 = false;
 	 				runOnUiThread(MainActivity.this::updateRefreshButton);
 					e.printStackTrace();				
 				}
 		    	
 				return "";
 	        }
 			 
 		    // handling data
 	        protected void onPostExecute(String data) {
                String IPADDRESS_PATTERN = 
                        "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
                

        		Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
 	        	
 	        	try {	    
 	        		// Cleared before parsing so that a malformed response still allows the next
 	        		// fetch.
 	        		fetchingIpv6 = false;
 	        		
 	        		JSONObject jsonObj = new JSONObject(data);
 	        		
 					Log.d ("moje", "result " + data);
 	        		
 	        		ipv6Address = jsonObj.getString("ip").toString();
 	        		
 	        		// an IPv4 answer means there is no IPv6 address
 	        		if (!pattern.matcher(ipv6Address).matches())
 	        		{
 	        			TextView ip6 = findViewById(R.id.ipv6);
 	        			
 	        			ip6.setText(ipv6Address);

 	        	   		ip6.setVisibility(View.VISIBLE);
 	        			
 	        		} else
 	        		{
 	        			ipv6Address = "";
 	        		}
 	        		
 	        	} catch (Exception e) {
 	                if (e.toString() != null)
 	                {
 	                	System.out.println(e.toString());
 	                }
 	        	}
 			}
 	       	
         }.execute();
    }

    
    
/**
 * Walks every interface and writes each non-loopback 4-byte address to the same view, so the last
 * one in enumeration order is what remains shown; IPv6 addresses are skipped, and with no match
 * the view stays as tick() cleared it.
 */
public void showLocalAddresses ()
{
    // retrieving ip list
    try {
          Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
          while (e.hasMoreElements())
          {
            NetworkInterface iface = e.nextElement();
            Enumeration<InetAddress> addrs = iface.getInetAddresses();
            while ( addrs.hasMoreElements())
            {
                InetAddress addr = addrs.nextElement();

                if (!addr.isLoopbackAddress())
                {
                	if (addr.getAddress().length == 4)
                	{
	     	    	   TextView ipLocal = findViewById(R.id.ipLocal);
                		ipLocal.setText(addr.getHostAddress().toString());
                	}
                }
            }
          }
        } catch (SocketException ex) {
        	System.out.println(ex.toString());
        }    	
    
}
    	
    
    Thread refreshThread;
    
    /**
     * Network details are updated before tick() so that both run in the same pass.
     */
    public void refresh () {
    	
    	if (paused)
    	{
    		return;
    	}

    	updateNetworkInfo ();
	    tick();


    }   
     
	/**
	 * instance and appContext are assigned before checkSignature and the refresh thread, which
	 * depend on them.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
       
		super.onCreate(savedInstanceState);
		
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
		
		setContentView(R.layout.activity_main);

		packageName = this.getPackageName();
		
		initializing = false;
		
	    encodedValue = encodedValue + "S";
	    
	    instance = this;
	    
	    appContext = getApplicationContext();
	    	    
	    signatureValid = checkSignature();
		
		orientation = this.getResources().getConfiguration().orientation;
		
		countryCode = Locale.getDefault().getCountry().toLowerCase();
		
		
		refreshThread = new Thread(new RefreshTask(this));
		refreshThread.start();
		
		ready = false;

	
		// events processing
         
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener()
        {
      		public void onClick(View v) 
        	{
      			// Setting 0 means tick() increments the counter to 1, which meets the % 300 == 1
      			// test and reloads at once.
      			secondsElapsed = 0;
      			tick();
        	} 
        }); 	 	
        
        
        findViewById(R.id.more).setOnClickListener(new View.OnClickListener()
        {
      		public void onClick(View v) 
        	{
        		showOpenUrlDialog ("http://www.netspeed.example/#sp=ipand");
         	} 
        }); 	
        
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener()
        {
      		public void onClick(View v) 
        	{
      		  shareIntent.setType("text/plain");
      			
      		  shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
      		  
      		  String textni = getResources().getString(R.string.share_text) + " " + ipv4Address + (ipv6Address.length() > 0 ? " IPv6: " + ipv6Address : "") + " " + getResources().getString(R.string.share_text_auth);

      		  shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textni);

      		  startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareTitle)));
      			
         	} 
        }); 	
        
        // No address is known yet, so this disables sharing until the first IPv4 fetch succeeds.
        updateShareButton();
		
		
		// appRate rating system
		SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		// The first launch records its Unix time; on later launches the dialog appears once, when
		// more than reviewDelaySeconds have passed, and the flag is saved before it is shown so
		// that it never repeats.
		if (sharedPreferences.getBoolean("firstRun", true))
		{
			// first run

			sharedPreferences.edit().putBoolean("firstRun", false).putLong("firstRunUnixTime", startTimeSeconds).apply();
		} else
		{
			if (!sharedPreferences.getBoolean("reviewRequestDisplayed", false))
			{
				long firstRunTime = sharedPreferences.getLong("firstRunUnixTime", 0);
				if ((startTimeSeconds > firstRunTime + reviewDelaySeconds))
				{
					sharedPreferences.edit().putBoolean("reviewRequestDisplayed", true).apply();
					
					showRateDialog();
					
				}
			}
		}  // App Rating rate
		
		Log.d ("mojx", "len:" + 0);
		
		initializing = false;
	
	}

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // Kept for later use; returning true lets the menu be displayed.
        optionsMenu = menu;

        return true;
    }
    

    /**
     * Rebuilt each time the menu opens; ids 2, 3 and 1 must match the cases in onMenuItemSelected.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        menu.clear();
        
        menu.add(0, 2, 0, "Ads: " + getResources().getString(R.string.menu_wifianalyzerTitle));
        menu.add(0, 3, 0, "Ads: " + getResources().getString(R.string.menu_metrak));
        
        menu.add(0, 1, 0, getResources().getString(R.string.menu_moreApps));
       
        return result;
    }
    
    
    @Override
    protected void onPause()
    {
    	paused = true;
    	
    	super.onPause();
    }
     
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	paused = false;
    	
    	// Stats are sent on every resume, including the first one after onCreate.
    	sendReferrerStats();
    }

	public void onStart() {
		super.onStart();
    }

    
	public void onStop() {
		super.onStop();
	}

 
	public void onDestroy() {

		super.onDestroy();
		
	}
	
	
	/**
	 * Reflects only the IPv4 fetch; IPv6 fetches never disable the button.
	 */
	public void updateRefreshButton ()
	{
		Button but = findViewById(R.id.refresh);
		if (fetchingIpv4)
		{
			 but.setClickable(false);
		} else
		{
			 but.setClickable(true);
		}
		
	}
	
	
	/**
	 * Sharing stays disabled while no IPv4 address is known.
	 */
	public void updateShareButton ()
	{
		Button but = findViewById(R.id.share);
		if (ipv4Address == "")
		{
			 but.setClickable(false);			
		} else
		{
			 but.setClickable(true);			
		}
	}
	
}
