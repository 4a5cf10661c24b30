/*
 * Sends GET requests for login, registration and upload checks to a server address read from the
 * settings database. Each request runs on its own AsyncTask, which shows a progress dialog, reads
 * the whole response body as text and hands it to the HttpResultCallback tagged with the request
 * type. The constructor loads the address and credentials once and builds a scheme registry, HTTP
 * parameters and a thread-safe connection manager that every task's DefaultHttpClient shares. On a
 * caught exception a task shows an alert with part of the exception text instead of calling back.
 */
package com.lorbera.icr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class IcrHttpGet {

    /**
     * Runtime class name, used as the log tag by this class and its inner tasks.
     */
    private final String TAG = getClass().getName();
    private Context context = null;
    String server = null;
    /**
     * Read once in the constructor, so a later change to the stored settings is not seen by an
     * existing instance.
     */
    private String username = null;
    private String password = null;
    private String pin =null;

    private String blah =null;

    ProgressDialog progressDialog = null;

    /**
     * Receives each successful response body on the UI thread from a task's onPostExecute.
     */
    HttpResultCallback callback;

    /**
     * Final but assigned inside the try block. The catch always throws, so construction either
     * assigns it or fails.
     */
    final SSLSocketFactory sslSocketFactory;

    SchemeRegistry schemeRegistry;

    HttpParams params;

    /**
     * Shared by the clients of all tasks, so concurrent requests can draw connections from one
     * pool.
     */
    ThreadSafeClientConnManager manager;

    /**
     * Reads the settings on the calling thread before any request can be sent. Any setup exception
     * becomes an AssertionError, so a half-built instance with null fields is never returned.
     */
    public IcrHttpGet(Context context, HttpResultCallback callback) {

        this.context = context;

        this.callback = callback;


        // The database is opened before the reads and closed after them; the four values copied
        // here are the only settings this object keeps.
        IcrDBSettings db = new IcrDBSettings(this.context);

        db.openDataBase();

        this.server = db.getSettings(IcrDBSettings.Settings.SERVER);

        this.username= db.getSettings(IcrDBSettings.Settings.USERNAME);

        this.password = db.getSettings(IcrDBSettings.Settings.PASSWORD);

        this.pin= db.getSettings(IcrDBSettings.Settings.PIN);

        db.close();


        /*
         * HTTPS connections check the server certificate
         */


        this.schemeRegistry = new SchemeRegistry();

        try {
            // An empty key store, needed only because the superclass constructor requires one;
            // sockets are actually made by the TLS context built in ImpiSSLSocketFactory.
            KeyStore trustStore = KeyStore.getInstance(KeyStore .getDefaultType());
            trustStore.load(null, null);

            sslSocketFactory = new ImpiSSLSocketFactory(trustStore);
            // The host name in the URL must match the server certificate, and a wildcard covers
            // just one domain level.
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);


            // Maps each URI scheme to a socket factory and default port. A server address with any
            // other scheme makes execute throw IllegalStateException, which the tasks catch and
            // report as a network error.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));


            this.params = new BasicHttpParams();
            // Stops the client from sending an "Expect: 100-continue" header and waiting for the
            // interim reply.
            this.params.setBooleanParameter("http.protocol.expect-continue", false);
            // Requests are sent as HTTP/1.0.
            HttpProtocolParams.setVersion(this.params, HttpVersion.HTTP_1_0);
            // Sets the charset used for request content; responses are decoded separately by an
            // InputStreamReader with the platform default charset.
            HttpProtocolParams.setContentCharset(this.params, "utf-8");


            // A thread-safe manager is needed because several tasks may run requests through it at
            // once.
            this.manager = new ThreadSafeClientConnManager(this.params, this.schemeRegistry);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }

    }

    /**
     * Returns true whenever the system reports an active network, whether or not it is connected
     * yet. Requires the network-state permission.
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null;

    }

    /**
     * Returns at once; the result arrives later through the callback as LOGIN_REQUEST, or as an
     * error dialog. Call it on the UI thread, because the task builds and shows dialogs. A new
     * task is made on every call, since an AsyncTask instance can execute only once.
     */
    public void sendLoginReq() {
        loginRequest login = new loginRequest(
                this.context,
                "Please wait",
                "logging in...");
        // The arguments are not read by doInBackground; all inputs travel in the task's fields.
        login.execute(null, null, null);

    }

    public void sendRegisterReq(String firstname, String surname, String email, String packId) {
        registerRequest register = new registerRequest(
                this.context,
                "Please wait",
                "Registering...",
                firstname,
                surname,
                email,
                packId);
        register.execute(null, null, null);
    }

    public void sendUploadCheckReq(String filename) {
        uploadCheckRequest uploadCheck = new uploadCheckRequest(
                this.context,
                "Please wait",
                "Uploading...",
                filename);
        uploadCheck.execute(null, null, null);
    }


    /**
     * Copies the outer credentials when it is built, so the request uses the values present at
     * that moment.
     */
    private class loginRequest extends AsyncTask<String, Void, String> {

        Context context;
        ProgressDialog progressDialog;

        String queryResult = null;
        /**
         * Zero means success and one means a caught exception. It is set on the worker thread and
         * read in onPostExecute, which AsyncTask runs after doInBackground finishes.
         */
        int error = 0;
        String errMsg = "";

        String username;
        String password;
        String pin;

        /*Initialise AsyncTask with login credentials*/
        public loginRequest(Context aContext,
                            String aTitle,
                            String aMessage){

            this.context = aContext;
            this.username = IcrHttpGet.this.username;
            this.password = IcrHttpGet.this.password;
            this.pin = IcrHttpGet.this.pin;

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(aMessage);
            progressDialog.setTitle(aTitle);
            // Touches outside the dialog do not dismiss it; the two other tasks leave this at the
            // default.
            progressDialog.setCanceledOnTouchOutside(false);

        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

                this.queryResult = "";

                BufferedReader in = null;

                // Each credential is passed through Uri.encode, so a password "a&b" is sent as
                // "a%26b" and cannot break into extra query parameters.
                String uri =
                        IcrHttpGet.this.server +
                                "_phone/?action=login&" +
                                "username=" + Uri.encode(username) + "&" +
                                "password=" + Uri.encode(password) + "&" +
                                "pin=" + Uri.encode(pin);

                // Credentials are left out of the log
                Log.d(IcrHttpGet.this.TAG, IcrHttpGet.this.server + "_phone/?action=login");


                try {
                    HttpClient client = new DefaultHttpClient(IcrHttpGet.this.manager, IcrHttpGet.this.params);

                    HttpGet request = new HttpGet();

                    request.addHeader("accept", "text/xml");

                    request.setURI(new URI(uri));

                    // The status code is not checked, so the body of an error response reaches the
                    // callback like a successful one.
                    HttpResponse response = client.execute(request);
                    in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    // Lines are rejoined with the platform separator, so the result always ends
                    // with one: a body "ok" becomes "ok\n".
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    String NL = System.getProperty("line.separator");

                    while ((line = in.readLine()) != null) {
                        sb.append(line + NL);
                    }
                    in.close();

                    queryResult = sb.toString();

                } catch (IOException e) {
                    error = 1;
                    errMsg = e.toString();
                    e.printStackTrace();
                    // The return value is ignored; onPostExecute reads the outcome from the error
                    // and errMsg fields.
                    return null;
                }catch (URISyntaxException | IllegalStateException | IllegalArgumentException e){
                    error = 1;
                    errMsg = e.toString();
                    e.printStackTrace();
                    return null;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


            // Always returns null; the body is passed on through queryResult.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            switch(error){
                case 1:
                    // Shows the text after the first colon. For example,
                    // "java.net.UnknownHostException: Unable to resolve host" shows " Unable to
                    // resolve host". With no colon the whole string is shown, and any text after a
                    // second colon is dropped.
                    String[] err1 = errMsg.split(":");
                    this.msgBox("Error", "Network error detected. Please try again."
                            + "\n\n(" + (err1.length > 1 ? err1[1] : errMsg) + ")");
                    break;
                default:
                // queryResult is at least "" here, because doInBackground sets it before anything
                // can throw.
                Log.d(TAG, queryResult);
                callback.onGetResult(queryResult, HttpResultCallback.Type.LOGIN_REQUEST);
                break;
            }
        }

        public void msgBox(String aTitle, String aMessage) {

            // Builds the alert on the outer context, which is the same object the task was given.
            AlertDialog alert = new AlertDialog.Builder(IcrHttpGet.this.context).create();
            alert.setTitle(aTitle);
            alert.setMessage(aMessage);
            alert.show();
        }
    }

    private class registerRequest extends AsyncTask<String, Void, String> {

        Context context;
        ProgressDialog progressDialog;

        String queryResult = null;
        int error = 0;
        String errMsg = "";
        String firstname;
        String surname;
        String email;
        String packId;

        /*Initialise AsyncTask with registration details*/
        public registerRequest(Context aContext,
                               String aTitle,
                               String aMessage,
                               String firstname,
                               String surname,
                               String email,
                               String packId) {

            this.context = aContext;
            this.firstname = firstname;
            this.surname = surname;
            this.email = email;
            this.packId = packId;

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(aMessage);
            progressDialog.setTitle(aTitle);

        }

        /**
         * Returns null before the task runs, "" while it runs, and the body once it has finished.
         */
        public String getResult(){
            return this.queryResult;
        }
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            Log.d(TAG, "doInBackground(String... params)");

            this.queryResult = "";

            BufferedReader in = null;

            // The first three values are URL-encoded, and packId is appended as given.
            String uri =
                    IcrHttpGet.this.server +
                            "_phone/?action=register&" +
                            "firstname=" + Uri.encode(firstname) + "&" +
                            "surname=" + Uri.encode(surname) + "&" +
                            "email=" + Uri.encode(email) + "&" +
                            "package=" + packId;

            try {
                HttpClient client = new DefaultHttpClient(IcrHttpGet.this.manager, IcrHttpGet.this.params);

                HttpGet request = new HttpGet();

                request.setURI(new URI(uri));

                HttpResponse response = client.execute(request);
                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                StringBuffer sb = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");

                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
                in.close();

                queryResult = sb.toString();

            } catch (IOException e) {
                error = 1;
                errMsg = e.toString();

            }catch (URISyntaxException | IllegalStateException | IllegalArgumentException e){
                error = 1;
                errMsg = e.toString();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Uses the same error handling as the login task, but reports success as
            // REGISTER_REQUEST.
            switch(error){
                case 1:
                    String[] err1 = errMsg.split(":");
                    this.msgBox("Error", "Network error detected. Please try again."
                            + "\n\n(" + (err1.length > 1 ? err1[1] : errMsg) + ")");
                    break;
                default:
                    Log.d(TAG, queryResult);
                    callback.onGetResult(queryResult, HttpResultCallback.Type.REGISTER_REQUEST);
                    break;
            }
        }

        public void msgBox(String aTitle, String aMessage) {

            AlertDialog alert = new AlertDialog.Builder(this.context).create();
            alert.setTitle(aTitle);
            alert.setMessage(aMessage);
            alert.show();
        }
    }
    /**
     * Checks an upload by file name with the stored credentials, and reports UPLOAD_CHECK_REQUEST
     * to the callback.
     */
    private class uploadCheckRequest extends AsyncTask<String, Void, String> {

        Context context;
        ProgressDialog progressDialog;

        String queryResult = null;
        int error = 0;
        String errMsg = "";
        String filename;

        /*Initialise AsyncTask with the file name to check*/
        public uploadCheckRequest(Context aContext,
                                  String aTitle,
                                  String aMessage,
                                  String filename) {

            this.context = aContext;
            // Appended to the URI without encoding. A name such as "a b.jpg" makes new URI throw
            // URISyntaxException, which ends in the error dialog.
            this.filename = filename;

            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(aMessage);
            progressDialog.setTitle(aTitle);

        }

        public String getResult(){
            return this.queryResult;
        }
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {


            this.queryResult = "";

            BufferedReader in = null;

            String line = "";
            String NL = System.getProperty("line.separator");

            try {

                // Reads the outer credentials at run time rather than copying them when the task
                // is built. Building the URI inside the try means a null server still only
                // produces "null_phone/...".
                String uri =
                        IcrHttpGet.this.server +
                                "_phone/?action=uploadcheck&" +
                                "username=" + Uri.encode(username) + "&" +
                                "password=" + Uri.encode(password) + "&" +
                                "pin=" + Uri.encode(pin) + "&" +
                                "filename=" + filename;


                HttpClient client = new DefaultHttpClient(IcrHttpGet.this.manager, IcrHttpGet.this.params);

                HttpGet request = new HttpGet();

                request.setURI(new URI(uri));

                HttpResponse response = client.execute(request);
                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                StringBuffer sb = new StringBuffer("");


                while ((line = in.readLine()) != null) {
                    // Logs each response line as it is read, so the whole body appears in the
                    // debug log.
                    Log.d(TAG, "line=" + line);
                    sb.append(line + NL);
                }
                // Assigned before close, so a failure while closing still leaves the full body in
                // queryResult, although error is then set.
                queryResult = sb.toString();
                Log.d(TAG, "queryResult=" + queryResult);
                in.close();

            } catch (IOException e) {
                error = 1;
                errMsg = e.toString();
                e.printStackTrace();
                return null;
            }catch (URISyntaxException | IllegalStateException | IllegalArgumentException e){
                error = 1;
                errMsg = e.toString();
                e.printStackTrace();
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            switch(error){
                case 1:
                    String[] err1 = errMsg.split(":");
                    this.msgBox("Error", "Network error detected. Please try again."
                            + "\n.\n(" + (err1.length > 1 ? err1[1] : errMsg) + ")");
                    break;
                default:
                    callback.onGetResult(queryResult, HttpResultCallback.Type.UPLOAD_CHECK_REQUEST);
                    break;
            }
        }

        public void msgBox(String aTitle, String aMessage) {

            AlertDialog alert = new AlertDialog.Builder(this.context).create();
            alert.setTitle(aTitle);
            alert.setMessage(aMessage);
            alert.show();
        }
    }

    /**
     * Extends the Apache SSLSocketFactory, but makes its sockets from a JSSE TLS context that uses
     * the platform's default trust managers. The hostname verifier set in the outer constructor is
     * still applied by the superclass.
     */
    public class ImpiSSLSocketFactory extends SSLSocketFactory {

        /**
         * Runs after super(truststore) returns and before the constructor body. A missing TLS
         * provider throws NoSuchAlgorithmException, which the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public ImpiSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Server certificates are checked against the system trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null key store makes the factory load the system's default trusted
            // certificates.
            tmf.init((KeyStore) null);


            // Null key managers mean no client certificate is offered, and a null random source
            // selects the default.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Wraps an already connected plain socket in TLS for the given host and port;
            // autoClose decides whether closing the TLS socket also closes the underlying one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket, which the connection manager connects later.
            return sslContext.getSocketFactory().createSocket();
        }


    }


}
