/*
 * Sends queued HTTP POST requests one at a time on a background worker thread and reports each
 * outcome to a Handler as a Message. add appends a URL and body to two paired queues and starts
 * the worker when none is running. run takes entries from the head under the object's lock.
 * Entries beginning with "timeout" or "wait" change a setting instead of sending anything. Results
 * go out with code 3, and failures also go out with code 1. A request that fails with EOF is put
 * back at the head and retried up to maxRetries times.
 */
package app.eclipse.search;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import app.astro2.AstronomyMath;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetworkPipe implements Runnable {
  public static String TAG = "LanmeVex NetworkPipe";
  /**
   * Static, so a "wait" entry in any pipe changes the pause for every pipe; it is the pause
   * between requests and before an EOF retry.
   */
  static int sleepMillis = 100;
  /**
   * With 3, a request that keeps hitting EOF is sent four times: the first try plus three retries.
   */
  static int maxRetries = 3;
  /**
   * Used as both the connect and the socket read timeout for each request; set per instance by
   * "timeout" entries.
   */
  int timeoutMillis = 2000;

  /**
   * urls and bodies are parallel: index i of each forms one request, so they are always added to
   * and removed from together.
   */
  ArrayList<String> urls = new ArrayList<String>();
  ArrayList<String> bodies = new ArrayList<String>();
  boolean running = false;
  Handler handler;

  public NetworkPipe(Handler postHandler) {
    handler = postHandler;
  }

  /**
   * A URL of "clear" empties the queue instead of being queued. Any other entry starts a worker
   * thread if none is running. The queues and the running flag are used under this object's lock.
   */
  public synchronized boolean add(String url, String parameters) {
    Log.d(TAG, "NetworkPipe.add " + url+"|"+parameters+"  pipeRunning: "+running);
    boolean success = true;
    if (url.toLowerCase().trim().equals("clear")) {
      clear();
    } else {
      success = urls.add(url) && bodies.add(parameters);
      if (!running) {
        Thread thread = new Thread(this);
        running = true;
        thread.start();
      }
    }
    return success;
  }

  public synchronized void clear() {
    // The worker stops after its current request, finding the queue empty. running stays set
    // while it lives, so an entry added now goes to it and starts no second worker.
    urls.clear(); bodies.clear();
    Log.d(TAG, "NetworkPipe.Clear");
  }

  void postMessage(int code, String message) {
    Message msg = new Message();
    msg.what = code; msg.obj = message;
    handler.sendMessage(msg);
  }

  @Override
  public void run() {
    String response = "";
    int retries = 0;
    while (true) {
      String url, parameters;
      // An empty queue ends the worker under the lock that add takes, so an entry added meanwhile
      // is either taken here or starts a new worker.
      synchronized (this) {
        if (urls.size() == 0) {
          running = false;
          return;
        }
        url = urls.get(0); urls.remove(0);
        parameters = bodies.get(0); bodies.remove(0);
      }
      // The number AstronomyMath.parseFirstNumber reads from the entry becomes the timeout for
      // later requests; the body is ignored and nothing is sent.
      if (url.toLowerCase().trim().startsWith("timeout")) {
        timeoutMillis = (int)AstronomyMath.parseFirstNumber(url);
        Log.d(TAG, "NetworkPipe.Timeout set to "+timeoutMillis+"ms");
        retries = 0;
        continue;
      }
      if (url.toLowerCase().trim().startsWith("wait")) {
        sleepMillis = (int)AstronomyMath.parseFirstNumber(url);
        Log.d(TAG, "NetworkPipe.SLEEP_MS set to "+sleepMillis+"ms");
        retries = 0;
        continue;
      }

      // Start time for the elapsed milliseconds shown in the success and timeout reports.
      long then = System.currentTimeMillis();
      try {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutMillis);
        // A new client is built for every request with the current timeout, so a "timeout" entry
        // takes effect on the very next request.
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        Log.d(TAG, (retries>0?"Retry "+retries+":":"") + "NetworkPipe send: " + url+"|"+parameters);
        HttpPost httpRequest = new HttpPost(url);
        ByteArrayEntity httpEntity = new ByteArrayEntity(parameters.getBytes("UTF8"));
        httpRequest.setEntity(httpEntity);
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        final HttpEntity resEntity = httpResponse.getEntity();
        response = EntityUtils.toString(resEntity);
        postMessage(3, "NET " + (retries>0?"Retry #"+retries+":":"") + url +" | "+response+" | in "+(System.currentTimeMillis()-then)+"ms");
        Log.d(TAG, "NetworkPipe response: "+response);
        retries = 0;
      } catch (SocketTimeoutException ste) {
        Log.d(TAG, "NetworkPipe: SocketTimeout for: " + url);
        postMessage(3, "NET Timeout: " + url + " " + (System.currentTimeMillis() - then) + "ms");
        postMessage(1, "Timeout " + url);
      } catch (org.apache.http.conn.ConnectTimeoutException cte) {
        Log.d(TAG, "NetworkPipe: ConnectTimeout for: " + url);
        postMessage(3, "NET Timeout: " + url + " " + (System.currentTimeMillis() - then) + "ms");
        postMessage(1, "Timeout " + url);
      } catch (java.io.EOFException eofe) {
        // The request is put back at the head so it is the next one sent. With maxRetries 3, the
        // fourth EOF makes retries 4 and takes the else branch, which reports the failure and
        // resets the count. Because the queue is then non-empty, the pause at the loop's end also
        // runs, so a retry waits twice sleepMillis.
        retries += 1;
        eofe.printStackTrace();
        if (retries <= maxRetries) {
          synchronized (this) {
            urls.add(0, url);
            bodies.add(0, parameters);
          }
          Log.d(TAG, "NetworkPipe: EOF Error for: " + url + "\n" + eofe.toString());
          try {
            Thread.sleep(sleepMillis);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } else {
          Log.d(TAG, "NetworkPipe: " + url + "\n" + eofe.toString() + " - " + retries + " errors, no retries!");
          postMessage(3, "NET EOF Error: " + url + " | " + retries + " retries");
          postMessage(1, "Network EOF Error " + url);
          retries = 0;
        }
      } catch (java.io.FileNotFoundException fnfe) {
        Log.d(TAG, "NetworkPipe: FileNotFound: " + url);
        postMessage(3, "NET File not found : " + url);
        postMessage(1, "FileNotFound: " + url);
        fnfe.printStackTrace();
      } catch (java.io.IOException ioe) {
        ioe.printStackTrace();
        Log.d(TAG, "NetworkPipe: IO Error for: " + url + "\n" + ioe.toString());
        postMessage(3, "NET Error " + ioe.toString() + ": "+ url);
        postMessage(1, "Network Error "+url);
      } catch(Exception e) {
        e.printStackTrace();
      }
      // The worker pauses only when more entries are waiting, so it goes straight back to the
      // loop's top and exits on an empty queue.
      if (urls.size() > 0) {
        try {
          Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

}
