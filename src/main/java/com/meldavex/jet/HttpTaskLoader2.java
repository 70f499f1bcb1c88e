/*
 * Runs one HTTP or HTTPS request in the background for an Android loader and returns the response
 * as bytes, with optional Base64 and AES transforms, saving to a file, zip extraction and retries.
 * The constructor reads every setting from a Bundle, and loadInBackground hands control to fetch.
 * fetch opens a connection, sets the method and headers, writes any POST body, connects, checks
 * the status, then copies the body to a file or to memory and post-processes it. Each failure is
 * wrapped in a nested exception type, and fetch maps that type to a responseCode, retrying only
 * connection and parameter-send failures. Counters, the resume flag and timestamps live in fields
 * that the retry loop shares and that the getters expose after the load.
 */
package com.meldavex.jet;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * The loader's result is the processed response body. A plain file download returns an empty
 * array, and every failure also returns an empty array, with getResponseCode telling them apart.
 */
class HttpTaskLoader2 extends AsyncTaskLoader<byte[]> {

    /**
     * Thrown by checkResponse for any status other than 200 or 206. fetch does not retry it and
     * leaves responseCode holding the HTTP status.
     */
    class LibResponseException extends Exception {
        public LibResponseException(String err) {
            super(err);
        }
    }

    /**
     * Wraps any failure inside encrypt or decrypt. fetch ends the load with responseCode 980.
     */
    class LibCryptException extends Exception {
        public LibCryptException(String err) {
            super(err);
        }
    }

    /**
     * Wraps Base64 encode or decode failures. fetch ends the load with responseCode 960.
     */
    class LibBase64Exception extends Exception {
        public LibBase64Exception(String err) {
            super(err);
        }
    }

    /**
     * Raised for stream write failures in copyStream and for output setup failures in
     * createOutputStream. fetch ends with responseCode 970, with no retry.
     */
    class LibFileException extends Exception {
       public LibFileException(String err) {
            super(err);
        }
    }

    /**
     * Raised by unzipResponse for any extraction failure. fetch ends with responseCode 920.
     */
    class LibZipException extends Exception {
        public LibZipException(String err) {
            super(err);
        }
    }

    /**
     * The retried failure kind: fetch waits and tries again until retryCount exceeds maxRetry,
     * then ends with 950.
     */
    class LibConnectionException extends Exception {
       public LibConnectionException(String err) {
            super(err);
        }
    }

    /**
     * Raised while writing the POST body. fetch retries it exactly as it retries
     * LibConnectionException.
     */
    class LibParameterSendException extends Exception {
        public LibParameterSendException(String err) {
            super(err);
        }
    }
    
    /**
     * Raised only by the https branch of openConnection. fetch ends with responseCode 940, without
     * retrying.
     */
    class LibSSLException extends Exception {
       public LibSSLException(String err) {
            super(err);
        }
    }
    
    /**
     * Used in every log tag and passed to JetJniLib.networkProgress so progress reports can be
     * matched to this request.
     */
    private final int requestId;
    private final String urlString;
    /**
     * Holds the last result handed to setResult, so onStartLoading can deliver it again without a
     * new network load.
     */
    private byte[] cachedResult;
    private final String pathString;
    /**
     * Bit flags read through hasOption. The code uses 1 for POST, 2 for download, 4 for decrypt, 8
     * for encrypt, 64 for Base64 decode, 128 for Base64 encode, 256 for basic auth, 2048 for the
     * binaryParamName prefix, 4096 for zip, 16384 for a JSON body and 32768 for a caller-supplied
     * Authorization header.
     */
    private final long requestOption;
    /**
     * Holds the HTTP status after checkResponse, or a local code that fetch's catch blocks set in
     * the 9xx range.
     */
    private int responseCode;
    /**
     * The timestamps below are only ever compared in pairs by the elapsed-time getters. fetch
     * resets the read and connect pairs to startMillis so that a failed load reports 0 for them.
     */
    private long startMillis;
    private long connectedMillis;
    private long readStartMillis;
    private long readEndMillis;
    private long decodeStartMillis;
    private long decodeEndMillis;
    private long processStartMillis;
    private long processEndMillis;
    /**
     * Taken from the Content-Length header of a non-resumed response. It stays unchanged across a
     * resumed attempt, so it can serve as the end of the Range header.
     */
    private int contentLength;
    /**
     * A running count that persists across retries and is zeroed only when a response starts from
     * scratch. After a zip download it is replaced by the length of the assembled result.
     */
    private int bytesReceived;
    /**
     * Counts failures since the last successful connect, because connect resets it to 0.
     */
    private int retryCount;
    /**
     * Set between retries when a partial file download should continue. A 200 response clears it
     * in checkResponse, and fetch clears it once the output stream is open.
     */
    private boolean resumeRequest;

    /* HTTP Basic Authentication */
    private final String basicUserName;
    private final String basicPassword;

    /**
     * Key text used by both encrypt and decrypt, so one key round-trips request and response
     * bodies.
     */
    private final String secretKey;
    /**
     * Sent as the POST body or appended as the GET query string. Its length is read without a null
     * check, so the Bundle must supply it.
     */
    private final byte[] requestParam;
    /**
     * Its length() is called whenever a POST body is written, so it must be non-null for POST
     * requests that carry parameters.
     */
    private final String binaryParamName;

    /* Authorization header */
    private final String authHeader;

    /* retry */
    private int maxRetry;

    /* timeout Second */
    private int timeoutSeconds;
    /**
     * When false, fetch makes no connection and returns an empty array with responseCode 950.
     */
    private boolean networkEnabled;
    
    /**
     * Missing Bundle keys yield Bundle's defaults of null, 0 or false. So a missing retryNum means
     * no retries, and a missing timeoutSecond gives HttpURLConnection timeouts of 0, which means
     * no timeout.
     */
    public HttpTaskLoader2(Context context, int requestId, Bundle bundle) {
        super(context);
        urlString = bundle.getString("urlString");
        pathString = bundle.getString("pathString");
        requestOption = bundle.getLong("requestOption");
        this.requestId = requestId;
        this.cachedResult = null;
        responseCode = 0;
        retryCount = 0;
        resumeRequest = false;

        basicUserName = bundle.getString("basicUserName");
        basicPassword = bundle.getString("basicPassword");
        secretKey = bundle.getString("secretKey");
        requestParam = bundle.getByteArray("requestParam");
        binaryParamName = bundle.getString("binaryParamName");
        authHeader = bundle.getString("authHeader");
        maxRetry = bundle.getInt("retryNum");
        timeoutSeconds = bundle.getInt("timeoutSecond");
        networkEnabled = bundle.getBoolean("enableNetwork");

    }

    /**
     * Reads until read returns 0 or -1 and adds each chunk to bytesReceived. Network exceptions
     * become the retryable LibConnectionException, while write failures become LibFileException,
     * which is not retried. Any other IOException passes up to fetch's generic handler.
     */
    private void copyStream (InputStream is, OutputStream os)
            throws IOException, LibFileException, LibConnectionException {
        long startNetMillis = System.currentTimeMillis();
        byte[] buffer = new byte[8196 * 2];
        int numRead;
        try {
            while ((numRead = is.read(buffer)) > 0) {
                try {
                    os.write(buffer, 0, numRead);
                }
                catch ( Exception e ) {
                    throw new LibFileException( e.getMessage());
                }
                // Not reset here, so on a resumed download the count continues from the earlier
                // attempt. That matches the start offset sent in the Range header.
                bytesReceived += numRead;
                if (System.currentTimeMillis() - startNetMillis > 30) {
                    // limit how often progress is reported.
                    JetJniLib.networkProgress(requestId, contentLength, bytesReceived);
                    startNetMillis = System.currentTimeMillis();
                }
            }
        }

        catch (java.net.SocketException e) {
            throw new LibConnectionException(e.getMessage());
        }

        catch (java.net.SocketTimeoutException e) {
            throw new LibConnectionException(e.getMessage());
        }

        catch (java.net.UnknownHostException e) {
            throw new LibConnectionException(e.getMessage());
        }

        catch (java.net.ProtocolException e) {
            throw new LibConnectionException(e.getMessage());
        }

        catch (javax.net.ssl.SSLException e) {
            throw new LibConnectionException(e.getMessage());
        }        
    }

    /**
     * Every caught failure throws, so the loop body runs only once. Any other IOException
     * propagates unchanged to fetch.
     */
    private void connect(HttpURLConnection connection) throws IOException, LibConnectionException {
        boolean isConnected = false;

        while (!isConnected) {

            try {
                connection.connect();
                isConnected = true;
            }
            catch (java.net.SocketTimeoutException e) {
                throw new LibConnectionException(e.getMessage());
            }

            catch (java.net.UnknownHostException e) {
                throw new LibConnectionException(e.getMessage());
            }

            catch (java.net.ConnectException e) {
                throw new LibConnectionException(e.getMessage());
            }

            catch (javax.net.ssl.SSLException e) {
                throw new LibConnectionException(e.getMessage());
            }             
        }

        // Resetting here means maxRetry limits consecutive failures: an attempt that connects and
        // then drops mid-transfer starts counting again from 1.
        retryCount = 0;
    }

    /**
     * True if any bit of targetOption is set in requestOption. For example, with requestOption
     * 4098 (4096|2), hasOption(2L) and hasOption(4096L) are true while hasOption(1L) is false.
     */
    private boolean hasOption(long targetOption){
                
        return (requestOption & targetOption) != 0;
    }

    private byte[] decrypt(
            byte[] encryptData,
            String key,
            String iv,
            int ivLength,
            String algorithm,
            String cipherMode,
            String padType) throws LibCryptException{
        try {
            // Rounds the key's character count up to a multiple of 8 and clamps it to 16..32. A
            // 5-character key gives 8, which becomes 16, and a 20-character key gives 24, so the
            // sizes match AES's 16, 24 and 32-byte keys.
            int keyLen = ((key.length() + 7) / 8) * 8;
            if (keyLen < 16)
                keyLen = 16;
            if (keyLen > 32)
                keyLen = 32;
            byte[] fixedKeyData = new byte[keyLen];
            Arrays.fill(fixedKeyData, (byte) 0);
            // The key's UTF-8 bytes fill the front of the buffer and the rest stays zero-filled.
            System.arraycopy(key.getBytes("UTF-8"), 0, fixedKeyData, 0, key.getBytes("UTF-8").length);

            SecretKeySpec skeySpec = new SecretKeySpec(fixedKeyData, algorithm);
            // Builds the transformation name from the parts, for example "AES/ECB/PKCS5Padding" as
            // fetch passes.
            Cipher cipher = Cipher.getInstance(algorithm+"/"+cipherMode+"/"+padType);
            // Only CBC takes an IV, built from iv's UTF-8 bytes zero-padded to ivLength. Other
            // modes ignore iv and ivLength.
            if (cipherMode.equals("CBC")){
                byte[] ivData = new byte[ivLength];
                Arrays.fill(ivData, (byte) 0);
                System.arraycopy(iv.getBytes("UTF-8"), 0, ivData, 0, iv.getBytes("UTF-8").length);

                IvParameterSpec ivParams = new IvParameterSpec(ivData);

                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams );

            }
            else{
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            }
            // A single doFinal over the whole buffer; padding or key errors surface here and
            // become LibCryptException.
            return cipher.doFinal(encryptData);

        }
        catch (Exception e) {
            throw new LibCryptException( e.getMessage());
        }
    }

    /**
     * Must run before createOutputStream, because the resume flag it may clear decides whether the
     * file is appended or overwritten.
     */
    private void checkResponse(HttpURLConnection connection)
            throws IOException, LibResponseException, LibConnectionException {
        try {
            responseCode = connection.getResponseCode();

            // Only 200 and 206 pass. Any other status throws while leaving responseCode set for
            // the caller to read.
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new LibResponseException("ResponseException");

            }

            // HTTP_OK
            if (responseCode == HttpURLConnection.HTTP_OK)
                resumeRequest = false;

            // On a 206 for a resumed request, the earlier contentLength and bytesReceived are kept
            // so progress and the file continue from where they stopped.
            if (!resumeRequest) {
                contentLength = connection.getContentLength();
                bytesReceived = 0; // bytesReceived : received bytes of response content.
            }

        }

        catch (SocketException e) {
            throw new LibConnectionException(e.getMessage());
        }
        catch (SSLException e) {
            throw new LibConnectionException(e.getMessage());
        }
    }
    
    /**
     * Canonical paths resolve ".." segments before comparison. The trailing separator stops
     * "/a/bc" from matching a base of "/a/b" while still accepting "/a/b/c".
     */
    private boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return targetPath.equals(base) || targetPath.startsWith(prefix);
    }

    /**
     * Extracts every entry of the in-memory zip into the parent directory of pathString and
     * rejects any entry that would land outside it. It then returns the assembled ".z" file plus
     * the listed entry names, or null when result is null or no ".z" file exists.
     */
    private byte[] unzipResponse(byte[] result) throws LibZipException,IOException {
        File file = new File(pathString);
        String path = file.getParent();
        File baseDir = (path != null) ? new File(path) : new File("");
        byte[] buffer = new byte[8192*2];
        ZipInputStream zipInputStream = null;
        BufferedOutputStream fos = null;
        ArrayList<byte[]> unzipList = new ArrayList<byte[]>();
        int entrySize = 0;
        if(result != null){
            try {
                File dir = new File(pathString);
                // Creates the extraction directory first so the FileOutputStream calls below do
                // not fail on a missing parent.
                if(dir.getParent() != null){
                    dir =  new File(dir.getParent());
                        if(!dir.exists()) {
                            dir.mkdirs();
                        }
                 }
                zipInputStream = new ZipInputStream(new ByteArrayInputStream(result));
                ZipEntry ze = null;
                int count;
                int start;
                while ((ze = zipInputStream.getNextEntry()) != null ) {
                    File newf = new File(path, ze.getName());
                    // Entry names come from the archive itself, so each resolved path is checked
                    // against baseDir before anything is written.
                    if (!isInsideDir(baseDir, newf)) {
                        throw new LibZipException("ZipException : entry path error " + ze.getName());
                    }
                    if (!ze.isDirectory()) {
                        // entries ending in ".z" or ".c" are not listed in the result
                        boolean isUnlisted = false;
                        start = 0;
                        String fName = newf.getPath();
                        int len = fName.length();                        
                        // The length check keeps charAt(len-2) in range. Only names of three or
                        // more characters can be excluded.
                        if(len > 2){
                            if( fName.charAt(len-1) == 'z' && fName.charAt(len-2) == '.'){
                                isUnlisted = true;
                            } else if ( fName.charAt(len-1) == 'c' && fName.charAt(len-2) == '.'){
                                isUnlisted = true;
                            }
                        }
                        if(!isUnlisted){
                            // The path includes the extraction directory and is encoded with the
                            // platform default charset. Its byte length feeds the size of the
                            // result buffer.
                            byte[] unzipFileName = newf.getPath().getBytes();
                            unzipList.add(unzipFileName);
                            entrySize += unzipFileName.length;
                        }
                        // A new buffered stream is opened for each file entry and closed after the
                        // entry is drained. start is always 0 here.
                        fos = new BufferedOutputStream(new FileOutputStream(newf), buffer.length);
                        while((count = zipInputStream.read(buffer)) != -1){
                            fos.write(buffer,start,count);
                        }
                        LogWrap.log("HttpTaskLoader[" + requestId + "]", "zip expath : " + newf.getPath());
                        zipInputStream.closeEntry();
                        fos.close();
                    }
                    else if (!newf.exists()) {
                        newf.mkdirs();
                    }
                }

                // Replaces everything from the first dot of pathString's file name with ".z". For
                // example, "data.pack.zip" gives "data.z", and a name with no dot is unchanged.
                String zPath = path +File.separator+file.getName().replaceFirst("\\..*", ".z");
                File zFile = new File(zPath);
                if (zFile.isFile()) {
                    FileInputStream file_is = new FileInputStream(zFile.getPath());
                    
                    int file_size = file_is.available();
                    LogWrap.log("HttpTaskLoader[" + requestId + "]", "unzip_response_size: " + file_size);
                    byte[] file_size_str = String.valueOf(file_size).getBytes();
                    // The layout is the decimal size text, a 0 byte, the file contents, then each
                    // listed name followed by 0. For a 500-byte file and names of 10 and 12 bytes,
                    // that is 3+1+500+10+1+12+1 = 528 bytes.
                    byte[] zResult = new byte[entrySize + file_size_str.length + file_size + unzipList.size()+1];

                    start = 0;
                    System.arraycopy(file_size_str, 0, zResult, 0, file_size_str.length);
                    start = start + file_size_str.length;
                    zResult[start] = 0;
                    start = start + 1;
                    file_is.read(zResult, start, file_size);
                    file_is.close();
                    // The ".z" file is removed once its contents are copied into the result.
                    zFile.delete();
                    
                    start = start + file_size;
                    for (byte[] name : unzipList) {
                         System.arraycopy(name, 0, zResult, start, name.length);
                         start = start + name.length;
                         zResult[start] = 0;
                         start = start+1;
                    }
                    return zResult;
                }

            }
            catch (Exception e) {
                // Also catches the path-check LibZipException and any I/O error, so every
                // extraction failure reaches fetch as LibZipException.
                throw new LibZipException( e.getMessage());
            }
            finally{
                if(null != zipInputStream) {
                    zipInputStream.close();
                    zipInputStream = null;
                }
                if (fos != null){
                    fos.close();
                }
            }
            
        }
        return null;
    }

    /**
     * Uses the same key and IV derivation as decrypt, so data encrypted here decrypts there with
     * the same key text.
     */
    private byte[] encrypt(
            byte[] targetData,
            String key,
            String iv,
            int ivLength,
            String algorithm,
            String cipherMode,
            String padType) throws LibCryptException{
        try {
            int keyLen = ((key.length() + 7) / 8) * 8;
            if (keyLen < 16)
                keyLen = 16;
            if (keyLen > 32)
                keyLen = 32;
            byte[] fixedKeyData = new byte[keyLen];
            Arrays.fill(fixedKeyData, (byte) 0);
            System.arraycopy(key.getBytes("UTF-8"), 0, fixedKeyData, 0, key.getBytes("UTF-8").length);

            SecretKeySpec skeySpec = new SecretKeySpec(fixedKeyData, algorithm);

            Cipher cipher = Cipher.getInstance(algorithm+"/"+cipherMode+"/"+padType);

            if (cipherMode.equals("CBC")){
                byte[] ivData = new byte[ivLength];
                Arrays.fill(ivData, (byte) 0);
                System.arraycopy(iv.getBytes("UTF-8"), 0, ivData, 0, iv.getBytes("UTF-8").length);

                IvParameterSpec ivParams = new IvParameterSpec(ivData);

                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams );
            }
            else{
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            }
            return cipher.doFinal(targetData);

        } catch (Exception e) {
            throw new LibCryptException( e.getMessage());
        }
    }

    /**
     * Any failure, including the IOException HttpURLConnection raises for an error status, is
     * turned into the retryable LibConnectionException.
     */
    private InputStream openInputStream(HttpURLConnection connection)throws LibConnectionException {
        InputStream is = null;

        try {
            // Gets connected InputStream.
                    is = connection.getInputStream();
        }
        
        catch (Exception e) {
            throw new LibConnectionException(e.getMessage());
        }
        
        return is;
    }

    /**
     * Applies encryption before Base64, the reverse of fetch's decode-then-decrypt order on
     * responses. The three network exceptions listed are retried by fetch, while other
     * IOExceptions reach its generic handler.
     */
    private void writePostBody(HttpURLConnection connection)
            throws IOException, LibCryptException, LibBase64Exception, LibParameterSendException {
        try {
            // Output must be enabled before getOutputStream is called, or the connection refuses
            // to give a request body stream.
            connection.setDoOutput(true);

            if (hasOption(16384L)) { // JSON body
                connection.setRequestProperty("Content-Type", "application/json");
            }

            byte[] postBody = requestParam;
            if (postBody.length > 0 && hasOption(8L)) { // encrypt
                    postBody = encrypt(postBody, secretKey, "", 16, "AES", "ECB", "PKCS5Padding");
            }

            if (postBody.length > 0 && hasOption(128L)) { // Base64 encode

                try {
                    postBody = Base64.encode(postBody, Base64.NO_WRAP);
                }
                catch (Exception e) {
                    throw new LibBase64Exception( e.getMessage());
                }
            }

            // Fixed-length streaming needs the exact count, so the "name=" prefix is added in. For
            // example, a 10-byte body with binaryParamName "file" gives 15.
            int contentLength = postBody.length;
            if (binaryParamName.length() > 0 && hasOption(2048L))
                contentLength += (binaryParamName + "=").length();

            // Must be set before the stream is opened, and the bytes written must then total
            // exactly contentLength.
            connection.setFixedLengthStreamingMode(contentLength);

            // Opening the output stream starts the connection, so the later connect call in fetch
            // does no further network work for POST.
            OutputStream os = new BufferedOutputStream(connection.getOutputStream());

            if (binaryParamName.length() > 0 && hasOption(2048L)) {
                // Add binary param name
                os.write((binaryParamName + "=").getBytes("UTF-8"));
            }

            os.write(postBody);

            os.flush();
        }
        
        catch (java.net.SocketTimeoutException e) {
            throw new LibParameterSendException(e.getMessage());
        }

        catch (java.net.UnknownHostException e) {
             throw new LibParameterSendException(e.getMessage());
        }

        catch (java.net.ConnectException e) {
            throw new LibParameterSendException(e.getMessage());
        }
    }

    /**
     * For GET the parameters become the query string, decoded with the platform default charset.
     * For POST they are written later by writePostBody.
     */
    private HttpURLConnection openConnection() throws LibSSLException,IOException {
            URL url = null;
            HttpURLConnection connection = null;
            if (hasOption(1L)) { // POST
                url = new URL(urlString);
            }
            else { // GET
                if (requestParam.length > 0) {
                    url = new URL(urlString + "?" + new String(requestParam));
                }
                else {
                    url = new URL(urlString);
                }
            }

            // Any failure in the https branch becomes LibSSLException, which is not retried, while
            // http failures propagate as IOException.
            if (url.getProtocol().equals("https")) {
                try {
                    connection = (HttpsURLConnection)url.openConnection();

                    connection.setUseCaches(false);
                    // Seconds are converted to the milliseconds these setters take; 0 leaves both
                    // timeouts unlimited.
                    connection.setConnectTimeout(this.timeoutSeconds * 1000);
                    connection.setReadTimeout(this.timeoutSeconds * 1000);

                }

                catch (Exception e) {
                    throw new LibSSLException( e.getMessage());
                }

            }
            else {
                connection = (HttpURLConnection) url.openConnection();

                connection.setUseCaches(false);
                connection.setConnectTimeout(this.timeoutSeconds * 1000);
                connection.setReadTimeout(this.timeoutSeconds * 1000);

            }
            return connection;
    }

    private OutputStream createOutputStream() throws LibFileException{
        // Opens the output stream: a file for downloads, memory otherwise.
        OutputStream os = null;

        try {
            // fetch casts the stream to ByteArrayOutputStream in every case this branch does not
            // take, so the two conditions must stay in step.
            if (hasOption(2L) &&
                    !hasOption(4096L)){ // download, not zip
                File file = new File(pathString);
                if(file.getParent() == null){
                    throw new LibFileException("FileException : save path error " + pathString);
                }
                File dir = new File(file.getParent());
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                LogWrap.log("HttpTaskLoader[" + requestId + "]", "save path : " + dir.getPath());
                LogWrap.log("HttpTaskLoader[" + requestId + "]", "stream path : " + pathString);
                // Appends when resuming, so the 206 body continues the partial file; otherwise the
                // file is overwritten.
                os = new FileOutputStream(pathString, resumeRequest);
            } else {
                os = new ByteArrayOutputStream();
            }
        }
        catch (Exception e) {
             throw new LibFileException( e.getMessage());
        }
        return os;
    }

    /**
     * Stopping on reset also cancels any load still in progress.
     */
    @Override protected void onReset() {
        super.onReset();
        onStopLoading();
    }

    /**
     * After a reset the cache is dropped and the result is discarded. Otherwise it is cached, and
     * delivered only while started; when not started, onStartLoading redelivers it later.
     */
    public void setResult(byte[] result) {
        if (isReset()) { // An async query came in while the loader is stopped
            if (cachedResult != null) {
                cachedResult = null;
            }
            return;
        }

        cachedResult = result;

        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    /**
     * Hands any cached result back at once, and starts a new load only when content changed or
     * nothing is cached.
     */
    @Override protected void onStartLoading() {
        if (cachedResult != null) {
            setResult(cachedResult);
        }

        if (takeContentChanged() || cachedResult == null) {
            forceLoad();
        }
    }

    @Override protected void onStopLoading() {
        super.onStopLoading();
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Each pass of the loop is one attempt, and only the retryable exceptions leave done false.
     * Every other path sets a result and a responseCode before ending.
     */
    public byte[] fetch() {
        HttpURLConnection connection = null;

        InputStream is = null;

        OutputStream os = null;
            
        boolean done = false;

        // Start, connect and read times all begin at startMillis, so a failed load reports 0
        // elapsed for them.
        startMillis = System.currentTimeMillis();
        connectedMillis = startMillis;
        readStartMillis = startMillis;
        readEndMillis = connectedMillis;
        decodeStartMillis = 0;
        decodeEndMillis = 0;

        byte[] result = null;
        if(!networkEnabled) {
            LogWrap.log("HttpTaskLoader[" + requestId + "]", "network disable");
            responseCode = 950;
            return new byte[0];
        }

        // Each attempt opens a new connection, and the finally block disconnects and closes the
        // streams before the next pass.
        while (!done) {
            try {
                connection = openConnection();

                if (!hasOption(1L)) {
                    connection.setRequestMethod("GET");
                }
                else {
                    connection.setRequestMethod("POST");
                }
                
                    // Asks the server not to keep the connection alive, since every attempt builds
                    // a new one.
                    connection.setRequestProperty("Connection", "close");

                    if (hasOption(256L)) { // basic authentication
                             String userpass = basicUserName+":"+basicPassword;
                             // The Authorization value is "basic " followed by Base64 of
                             // "user:password" with no line wrapping.
                             String authHeader = "basic "+new String(Base64.encode(userpass.getBytes(),Base64.NO_WRAP));
                             connection.setRequestProperty ("Authorization", authHeader);
                    }
                    else if (hasOption(32768L)) { // header passed in by the caller
                        connection.setRequestProperty("Authorization", this.authHeader);
                    }

                    // On a resume, asks for the rest of the body from bytesReceived. For example,
                    // 4000 of 10000 bytes gives "bytes=4000-10000". No Range header is sent when
                    // contentLength is not positive.
                    if (resumeRequest) {
                            if (contentLength > 0) {
                                    String rangeStr =
                                          String.format("bytes=%d-%d", bytesReceived, contentLength);

                                    connection.setRequestProperty("Range", rangeStr);
                            }

                    }

                    // The body is written before connect, because writePostBody must set the
                    // request properties and streaming mode before the request goes out.
                    if (hasOption(1L)){
                            if (requestParam.length > 0){
                                writePostBody(connection);
                            }

                        }

                    connect(connection);

                    checkResponse(connection);

                    is = openInputStream(connection) ;

                    os = createOutputStream();

                    // Cleared only after the file has been opened in append mode. A later failure
                    // sets it again only if bytes were received.
                    resumeRequest = false;

                    copyStream(is, os);

                    readEndMillis = System.currentTimeMillis();
                    decodeStartMillis = readEndMillis;
                    decodeEndMillis = readEndMillis;

                    // A plain file download returns an empty array because the body is already in
                    // the file. A zip download returns the assembled buffer from unzipResponse.
                    if(hasOption(2L)){ // download
                        if(hasOption(4096L)){ // is zip ?
                            result = ((ByteArrayOutputStream) os).toByteArray();
                            result = unzipResponse(result);
                            bytesReceived = result.length;
                        } else {
                            result = new byte[0];
                        }

                    }else{
                        // get received bytes data.
                        result = ((ByteArrayOutputStream) os).toByteArray();
                    }
                    decodeEndMillis = System.currentTimeMillis();
                    processStartMillis = decodeEndMillis;
                    processEndMillis = decodeEndMillis;
                    // Empty results skip both steps. Decoding comes before decryption, the reverse
                    // of how writePostBody builds request bodies.
                    if (result.length > 0 && hasOption(64L)) { // Base64 decode
                        try {
                            result = Base64.decode(result, Base64.NO_WRAP);
                        }
                        catch (Exception e) {
                            throw new LibBase64Exception(e.getMessage());
                        }
                    }
                    
                    if (result.length > 0 && hasOption(4L)) { // decrypt
                        result = decrypt(result, secretKey, "", 16, "AES", "ECB", "PKCS5Padding");
                    }
                    
                    // Set only after success, so getConnectElapsed measures the whole successful
                    // load rather than just the connect step.
                    connectedMillis = System.currentTimeMillis();
                    processEndMillis = connectedMillis;

                   done = true;
            }

            catch (LibResponseException e) {
                LogWrap.log("HttpTaskLoader[" + requestId + "]", "loadInBackground::LibResponseException - " + e.getMessage());
                    LogWrap.log("HttpTaskLoader[" + requestId + "]", "responseCode=" + responseCode);
                    // No retry here; responseCode keeps the HTTP status that checkResponse stored.
                    done = true;
                result = new byte[0];
            }

            catch (LibCryptException e) {
                LogWrap.log("HttpTaskLoader[" + requestId + "]", "loadInBackground::LibCryptException - " + e.getMessage());
                responseCode = 980;
                done = true;
                result = new byte[0];
            }            
            catch (LibBase64Exception e) {
                LogWrap.log("HttpTaskLoader[" + requestId + "]", "loadInBackground::LibBase64Exception - " + e.getMessage());
                responseCode = 960;
                done = true;
                result = new byte[0];
            }            
            catch (LibFileException e) {
                LogWrap.log("HttpTaskLoader[" + requestId + "]", "loadInBackground::LibFileException - " + e.getMessage());
                responseCode = 970;
                done = true;
                result = new byte[0];
            }            
            catch (LibZipException e) {
                LogWrap.log("HttpTaskLoader[" + requestId + "]", "loadInBackground::LibZipException - " + e.getMessage());
                responseCode = 920;
                done = true;
                result = new byte[0];
            }
            catch (LibSSLException e) {
                LogWrap.log("HttpTaskLoader[" + requestId + "]", "loadInBackground::LibSSLException - " + e.getMessage());
                responseCode = 940;
                done = true;
                result = new byte[0];
            }
            catch (LibParameterSendException e) {
                    retryCount++;
                    LogWrap.log("HttpTaskLoader[" + requestId + "]", "retry : " + retryCount);
                    LogWrap.log("HttpTaskLoader[" + requestId + "]", "loadInBackground::LibParameterSendException - " + e.getMessage());
                    // Failure ends only once retryCount exceeds maxRetry. With maxRetry 2, the
                    // third consecutive failure returns an empty result with code 950.
                    if (retryCount > maxRetry) {
                            responseCode = 950;
                            done = true;
                            result = new byte[0];
                    }

                else {
                        try {
                                // Waits five seconds before the next attempt; an interrupt just
                                // shortens the wait.
                                Thread.sleep(5000);
                        }
                        catch (InterruptedException e2) {
                                ;
                        }

                        // Resumes only file downloads that already wrote bytes; the next pass then
                        // sends a Range header and opens the file in append mode.
                        if (hasOption(2L) && !hasOption(4096L) && bytesReceived > 0) { // a zip in memory starts over
                                LogWrap.log("HttpTaskLoader[" + requestId + "]", "resume request : " + bytesReceived);
                                resumeRequest = true;
                        }
                }
            }

            catch (LibConnectionException e) {
                    retryCount++;
                    LogWrap.log("HttpTaskLoader[" + requestId + "]", "retry : " + retryCount);
                    LogWrap.log("HttpTaskLoader[" + requestId + "]", "loadInBackground::LibConnectionException - " + e.getMessage());
                    if (retryCount > maxRetry) {
                            responseCode = 950;
                            done = true;
                            result = new byte[0];
                    }

                else {
                        try {
                                Thread.sleep(5000);
                        }
                        catch (InterruptedException e2) {
                                ;
                        }

                        if (hasOption(2L) && !hasOption(4096L) && bytesReceived > 0) { // a zip in memory starts over
                                LogWrap.log("HttpTaskLoader[" + requestId + "]", "resume request : " + bytesReceived);
                                resumeRequest = true;
                        }
                }
                
            }
            catch (Exception e) {
                    // Catches everything else, such as plain IOExceptions or runtime errors, and
                    // ends the load with responseCode 999.
                    LogWrap.log("HttpTaskLoader[" + requestId + "]", "loadInBackground::Exception[" + e.getClass().getName() + "] - " + e.getMessage());
                    responseCode = 999;
                    done = true;
                result = new byte[0];
            }

            finally {
                // Runs after every attempt, retries included, so a retried pass never reuses the
                // previous connection.
                if (connection != null) {
                    // disconnect connection.
                    try {
                        connection.disconnect();
                    }
                    catch (Exception e) {
                        ;
                        }
                }
                
                // shutdown stream
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (Exception e) {
                        ;
                    }
                }
                
                if (os != null) {
                    try {
                        os.close();
                    }
                    catch (Exception e) {
                        ;
                    }
                }
            }
        }
        return result;
    }

    public int getBytesReceived() {
            return bytesReceived;
    }

    /**
     * Returns 0 after a failed load because connectedMillis stays at startMillis; after success it
     * spans the whole fetch.
     */
    public int getConnectElapsed() {
            return (int) (connectedMillis - startMillis);
    }

    public int getContentLength() {
            return contentLength;
    }

    /**
     * Covers the download step after reading, which is unzipResponse in zip mode. It stays 0 when
     * the load fails before reading ends.
     */
    public int getDecodeElapsed() {
            return (int) (decodeEndMillis - decodeStartMillis);
    }

    public String getPathString() {
            return pathString;
    }

    /**
     * Covers the Base64 decode and decryption steps; it is set only on a successful pass.
     */
    public int getProcessElapsed() {
            return (int) (processEndMillis - processStartMillis);
    }

    /**
     * Runs from the start of fetch to the end of copyStream; a failed load reports 0.
     */
    public int getReadElapsed() {
            return (int) (readEndMillis - readStartMillis);
    }

    public int getRequestId() {
            return requestId;
    }

    public int getResponseCode() {
            return responseCode;
    }

    public String getUrlString() {
            return urlString;
    }

    /**
     * AsyncTaskLoader calls this on its worker thread, so the network work in fetch stays off the
     * main thread.
     */
    @Override public byte[] loadInBackground() {
        return this.fetch();
    }

    /**
     * Routes delivery through setResult so the cache stays current and the reset and started
     * checks apply.
     */
    @Override public void deliverResult(byte[] data) {
        this.setResult(data);
    }
}
