package dk.melnetix.lib.utils;

import dk.melnetix.lib.log.Log;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Wrapper for reporting errors to a fogbugz instance.
 * <p/>
 * Works by calling an ASP page with the needed information as HTTP GET parameters
 */
public class FogbugzErrorReporter {

    private static String logTag = "FogbugzErrorReporter";

    /**
     * Reports that failed to send are kept here and retried on every later report call.
     * ErrorReport does not override equals, so entries are compared by identity.
     */
    private static Set<ErrorReport> pendingReports = new HashSet<ErrorReport>();

    /**
     * Report an error to Fogbugz-alike error reporting
     *
     * @param e Error report to send
     */
    public static void report(ErrorReport e) {
        report(e, false, false);
    }

    /**
     * More sophisticated method for reporting errors
     *
     * @param e               Error report to send
     * @param forceNewBug     If true, will force creation of a new bug
     * @param friendlyMessage If true, the user will get a friendly message in return upon transmission of the report
     */
    public static synchronized void report(ErrorReport e, boolean forceNewBug, boolean friendlyMessage) {
        // Pending reports are retried with this call's flags, not the flags they were first
        // reported with.
        pendingReports.add(e);
        // concurrency protection
        Set<ErrorReport> pendingReportsCp = new HashSet<ErrorReport>(pendingReports);
        for (ErrorReport r : pendingReportsCp) {
            if (sendReport(r, forceNewBug, friendlyMessage)) {
                pendingReports.remove(r);
                Log.d(logTag, "Successfully transmitted fogbugz error report");
            } else {
                Log.w(logTag, "Failed to report error to fogbugz. Will retry later.");
            }
        }
    }

    /**
     * Method for actually sending a report
     */
    private static boolean sendReport(ErrorReport e, boolean forceNewBug, boolean friendlyMessage) {

        // Sends synchronously on the calling thread.
        DefaultHttpClient client = new DefaultHttpClient();
        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append("https://support.example/ScoutSubmit.asp?");
        baseUrl.append("ScoutUserName=").append(URLEncoder.encode("Remote Error Reports"));
        baseUrl.append("&");
        baseUrl.append("ScoutProject=").append("automatederrorreports");
        baseUrl.append("&");
        baseUrl.append("ScoutArea=").append("Misc");
        baseUrl.append("&");
        baseUrl.append("Description=").append(URLEncoder.encode(e.getDescription()));
        if (e.getException() != null) {
            // The top stack frame is appended to the description as "File.java:line".
            StackTraceElement topElement = e.getException().getStackTrace()[0];
            String position = topElement.getFileName() + ":" + topElement.getLineNumber();
            baseUrl.append(URLEncoder.encode(" " + position));
        }
        baseUrl.append("&");
        baseUrl.append("ForceNewBug=").append(forceNewBug ? 1 : 0);
        baseUrl.append("&");
        // The stack trace continues the Extra value; no separator comes before it.
        baseUrl.append("Extra=").append(URLEncoder.encode(e.getExtra() + "\n"));
        baseUrl.append(URLEncoder.encode("Stack trace: \n"));
        if (e.getException() != null) {
            baseUrl.append(URLEncoder.encode(e.getException().getMessage() + "\n"));
            for (StackTraceElement element : e.getException().getStackTrace()) {
                baseUrl.append(URLEncoder.encode(element.toString() + "\n"));
            }
        }
        baseUrl.append("&");
        // String.valueOf turns an unset email or default message into the text "null".
        baseUrl.append("Email=").append(URLEncoder.encode(String.valueOf(e.getEmail())));
        baseUrl.append("&");
        baseUrl.append("ScoutDefaultMessage=").append(URLEncoder.encode(String.valueOf(e.getDefaultMessage())));
        baseUrl.append("&");
        baseUrl.append("FriendlyResponse=").append(friendlyMessage ? 1 : 0);

        HttpUriRequest request = new HttpGet(baseUrl.toString());
        try {
            // Any HTTP response counts as success, whatever its status; only an exception keeps
            // the report pending.
            HttpResponse response = client.execute(request);
            Log.d(logTag, "Fogbugz reported status: " + response.getStatusLine());
            return true;
        } catch (Exception ex) {
            Log.w(logTag, "Error during error reporting: " + ex.getMessage());
        } finally {
            // Closes the connection and whatever is left of the response.
            client.getConnectionManager().shutdown();
        }
        return false;
    }

}
