/*
 * Shows a dialog offering to send a saved crash trace. checkForCrashReport starts this activity
 * when the app's private file stack.trace exists. onCreate then reads that file into trace and
 * asks the user whether to send it. If the user agrees, the text is posted as the form field
 * "error" from a background thread. The file is deleted as soon as the dialog is shown, so each
 * saved trace is offered once whatever the user chooses.
 */
package cgn.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import cgn.app.R;

public class CrashReportActivity extends Activity {
	
    private String trace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Reset before reading because sendException appends each line to trace and treats
	        // null as the empty start.
	        trace = null;
	        sendException(this);
	        
	        
	}
	public void sendException(Context c){      
		// Try to read stack trace
		
		BufferedReader reader;
		try {
			reader = new BufferedReader(
			        new InputStreamReader(c.openFileInput("stack.trace")));
			
			
			String line;
		    while((line = reader.readLine()) != null) { 
		    	// Each line gets a trailing newline; a file with lines "a" and "b" gives "a\nb\n".
		    	// trace stays null if the file is missing or empty.
		    	trace = (trace == null ? "" : trace) + line + "\n"; 
		    } 
		    reader.close();
		} catch (FileNotFoundException e1) {
	
		} catch (IOException e) {
		}
	    

	    AlertDialog.Builder builder = new AlertDialog.Builder(c);
	    builder.setTitle(R.string.crashreport_title);
	    builder.setCancelable(true);
	    builder.setPositiveButton(R.string.crashreport_yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which){
	                    Runnable runner = new Runnable() {

	                    	@Override
	                    	public void run()   {
	                    		executeHttpPost(trace);
	                    		
	                    	}
	                    };
	                    // The post runs on its own thread because Android forbids network I/O on
	                    // the main thread; finish() does not wait for it, and the returned body is
	                    // discarded.
	                    new Thread(runner).start();
	                    finish(); 
	            }
	    });

	    builder.setNegativeButton(R.string.crashreport_no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which){
	                    // Close without sending the report:
	                    finish();
	            }
	    });

	    builder.setOnCancelListener(
	            new DialogInterface.OnCancelListener() {
	                    public void onCancel(DialogInterface dialog){
	                            // Close without sending the report:
	                            finish();
	                    }
	            }
	    );

	    builder.setMessage(getString(R.string.crashreport_message)+"\n\n"+trace);
	    builder.create().show();
	    // Deleted right after show(), before any button is pressed, so a later checkForCrashReport
	    // finds no file and the text survives only in trace.
	    c.deleteFile("stack.trace");
	    
	}

	/**
	 * Scans the names of the app's private files for an exact match; returns false when either the
	 * name or the list is null.
	 */
	public static boolean fileExists(String fname,Context c){
		boolean ret = false;
		String[] fileList = c.fileList();
		if (fileList != null && fname != null) {
			for (int i=0;i<fileList.length;i++) {
				if (fname.equals(fileList[i])) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

/**
 * Sends bugStr URL-encoded as field "error" and returns the response body with each line ended by
 * the system line separator, or null on any exception.
 */
public String executeHttpPost(String bugStr) {
	    BufferedReader in = null;
	    String outputStr = null;
	    try {
	            HttpClient client = new DefaultHttpClient();
	            HttpPost request = new HttpPost("https://tracking.example/track.php");

					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	                pairs.add(new BasicNameValuePair("error", bugStr));
	                UrlEncodedFormEntity urlEncEnt = new UrlEncodedFormEntity(pairs);
	                request.setEntity(urlEncEnt);

	            HttpResponse response = client.execute(request);
	            in = new BufferedReader
	            (new InputStreamReader(response.getEntity().getContent()));
	            StringBuffer sb = new StringBuffer("");
	            String line = "";
	            String NL = System.getProperty("line.separator");
	            while ((line = in.readLine()) != null) {
	                    sb.append(line + NL);
	            }
	            in.close();
	            outputStr = sb.toString();
	    } catch (Exception e){
	    } finally {
	            if (in != null) {
	                    try {
	                            in.close();
	                    } catch (IOException e) {
	                            e.printStackTrace();
	                    }
	            }
	    }
	    return outputStr;
	}
	
	/**
	 * Does nothing unless a trace file exists, so it can be called on every start.
	 */
	public static void checkForCrashReport(Activity c) {
		if (fileExists("stack.trace",c)) {
			Intent intent = new Intent(c.getApplication(), CrashReportActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
		}
	}

}
