/*
 * Wraps each remote library method as a Java method with the same name. Each one builds a fresh
 * LibraryXmlRpcClientCall, sets its listener, method name and positional params, and passes it to
 * a new XmlRpcClientCallTask through executeManaged. It then returns the task so the caller can
 * cancel it. Params always start with customerId and apiKey, and the reply reaches the caller
 * through the listener.
 */
package dk.melnetix.libraryapp.xmlrpc.library;

import dk.melnetix.lib.xmlrpc.XmlRpcClientCallTask;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;

public class XmlRpcClient {
    /**
     * The client has no other fields, so each request's state lives in its own call object.
     */
    private static XmlRpcClient instance = null;

    /**
     * Singleton method to get XmlRpcClient
     */
    public static XmlRpcClient getInstance() {
        if (instance == null) {
            instance = new XmlRpcClient();
        }
        return instance;
    }


    /**
     * Sends customerId, apiKey, query, maxItems, offset and documentType in that order, so a page
     * of 20 starting at hit 40 is search(..., 20, 40, ...); the list manager passes an empty
     * documentType when no category filter is set.
     */
    public XmlRpcClientCallTask search(CharSequence customerId,
                                       CharSequence apiKey,
                                       String query,
                                       int maxItems,
                                       int offset,
                                       String documentType,
                                       final XmlRpcClientResultListener l) {

        // A new call object per request keeps each listener and param list apart from other
        // running requests.
        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "search";
        // The server reads params by position, so this order must match its search method; the
        // ints are boxed as Integer.
        c.params = new Object[]{customerId.toString(), apiKey.toString(), query, maxItems, offset, documentType};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        // The task is the caller's handle for cancelling, as SearchResultsRemoteListManager.reset
        // uses it.
        return task;
    }


    /**
     * Sends only the two credentials, as getPatronInformationExtended, renewAllLoans,
     * deauthenticate, getOverdueLoans, getReadyReservations, getOpeningHours, getLibraryListData
     * and isSupported also do.
     */
    public XmlRpcClientCallTask getReservationBranches(CharSequence customerId,
                                                       CharSequence apiKey,
                                                       final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getReservationBranches";
        c.params = new Object[]{customerId.toString(), apiKey.toString()};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }

    /**
     * Uses the same two-element params as getReservationBranches.
     */
    public XmlRpcClientCallTask getPatronInformationExtended(CharSequence customerId,
                                                             CharSequence apiKey,
                                                             final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getPatronInformationExtended";
        c.params = new Object[]{customerId.toString(), apiKey.toString()};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }

    /**
     * Params are customerId, apiKey, resourceId and pickupBranch, with both strings sent as given.
     */
    public XmlRpcClientCallTask addReservation(CharSequence customerId,
                                               CharSequence apiKey,
                                               String resourceId,
                                               String pickupBranch,
                                               final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "addReservation";
        c.params = new Object[]{customerId.toString(), apiKey.toString(), resourceId, pickupBranch};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    /**
     * The whole reservationIds array is one param, so params has three elements however many ids
     * there are, and a single request carries them all.
     */
    public XmlRpcClientCallTask removeReservations(CharSequence customerId,
                                                   CharSequence apiKey,
                                                   String[] reservationIds,
                                                   final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "removeReservations";
        c.params = new Object[]{customerId.toString(), apiKey.toString(), reservationIds};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    /**
     * Takes no loan ids, unlike renewLoan.
     */
    public XmlRpcClientCallTask renewAllLoans(CharSequence customerId,
                                              CharSequence apiKey,
                                              final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "renewAllLoans";
        c.params = new Object[]{customerId.toString(), apiKey.toString()};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    /**
     * loanIds travels as one array param, so several ids go out in a single request.
     */
    public XmlRpcClientCallTask renewLoan(CharSequence customerId,
                                          CharSequence apiKey,
                                          String[] loanIds,
                                          final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "renewLoan";
        c.params = new Object[]{customerId.toString(), apiKey.toString(), loanIds};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    /**
     * maxItems comes before offSet, the same paging order as search.
     */
    public XmlRpcClientCallTask getReservations(CharSequence customerId,
                                                CharSequence apiKey,
                                                int maxItems,
                                                int offSet,
                                                final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getReservations";
        c.params = new Object[]{customerId.toString(), apiKey.toString(), maxItems, offSet};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
        
    }


    /**
     * Paged like getReservations, with params customerId, apiKey, maxItems and offSet.
     */
    public XmlRpcClientCallTask getLoans(CharSequence customerId,
                                         CharSequence apiKey,
                                         int maxItems,
                                         int offSet,
                                         final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getLoans";
        c.params = new Object[]{customerId.toString(), apiKey.toString(), maxItems, offSet};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;

    }


    public XmlRpcClientCallTask deauthenticate(CharSequence customerId,
                                               CharSequence apiKey,
                                               final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "deauthenticate";
        c.params = new Object[]{customerId.toString(), apiKey.toString()};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    /**
     * username and password are sent as the third and fourth params; nothing is stored here, and
     * only the listener receives the reply.
     */
    public XmlRpcClientCallTask authenticate(CharSequence customerId,
                                             CharSequence apiKey,
                                             String username,
                                             String password,
                                             final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "authenticate";
        c.params = new Object[]{customerId.toString(), apiKey.toString(), username, password};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    public XmlRpcClientCallTask getOverdueLoans(CharSequence customerId,
                                                CharSequence apiKey,
                                                final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getOverdueLoans";
        c.params = new Object[]{customerId.toString(), apiKey.toString()};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    public XmlRpcClientCallTask getReadyReservations(CharSequence customerId,
                                                     CharSequence apiKey,
                                                     final XmlRpcClientResultListener l) {
        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getReadyReservations";
        c.params = new Object[]{customerId.toString(), apiKey.toString()};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    /**
     * ids goes as one array param, so covers for many items are asked for in one request.
     */
    public XmlRpcClientCallTask getCoverUrl(CharSequence customerId,
                                            CharSequence apiKey,
                                            String[] ids,
                                            final XmlRpcClientResultListener l) {
        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getCoverUrl";
        c.params = new Object[]{customerId.toString(), apiKey.toString(), ids};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    /**
     * Adds the bib string as a third param after the credentials.
     */
    public XmlRpcClientCallTask getOpeningHoursData(CharSequence customerId,
                                                    CharSequence apiKey,
                                                    String bib,
                                                    final XmlRpcClientResultListener l) {
        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getOpeningHoursData";
        // customerId goes in as the CharSequence itself, while every other method converts it with
        // toString; apiKey is still converted.
        c.params = new Object[]{customerId, apiKey.toString(), bib};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    /**
     * Shares its name stem with getOpeningHoursData but sends only the credentials, with no bib.
     */
    public XmlRpcClientCallTask getOpeningHours(CharSequence customerId,
                                                CharSequence apiKey,
                                                final XmlRpcClientResultListener l) {
        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getOpeningHours";
        c.params = new Object[]{customerId.toString(), apiKey.toString()};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }

    public XmlRpcClientCallTask getLibraryListData(CharSequence customerId,
                                            CharSequence apiKey,
                                            final XmlRpcClientResultListener l) {
        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getLibraryListData";
        c.params = new Object[]{customerId.toString(), apiKey.toString()};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    /**
     * Takes a single id string, whereas getObjectExtras below takes an array.
     */
    public XmlRpcClientCallTask getObject(CharSequence customerId,
                                          CharSequence apiKey,
                                          String id,
                                          final XmlRpcClientResultListener l) {
        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getObject";
        c.params = new Object[]{customerId.toString(), apiKey.toString(), id};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }

    

    /**
     * ids is one array param, as in getCoverUrl.
     */
    public XmlRpcClientCallTask getObjectExtras(CharSequence customerId,
                                                CharSequence apiKey,
                                                String[] ids,
                                                final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "getObjectExtras";
        c.params = new Object[]{customerId.toString(), apiKey.toString(), ids};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


    /**
     * Sends the credentials only, and the listener receives whatever the server answers.
     */
    public XmlRpcClientCallTask isSupported(CharSequence customerId,
                                            CharSequence apiKey,
                                            final XmlRpcClientResultListener l) {

        LibraryXmlRpcClientCall c = new LibraryXmlRpcClientCall();
        c.resultListener = l;
        c.methodName = "isSupported";
        c.params = new Object[]{customerId.toString(), apiKey.toString()};

        XmlRpcClientCallTask task = new XmlRpcClientCallTask();
        task.executeManaged(c);
        return task;
    }


}
