/*
 * Sends one JSON POST to a path appended to a configured base URL and turns the reply back into an
 * object, using Moshi adapters built from the given request and response classes. A single shared
 * OkHttp client with fixed timeouts carries the calls. An I/O error, a non-2xx status, a missing
 * body and a null parse each end in a logged null return.
 */
package cargo;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import md.gov.stisc.ConstStore;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DartApi {

  private static final Logger logger = LoggerFactory.getLogger(DartApi.class);
  private static final MediaType JSON = MediaType.get("application/json");
  private static final Moshi moshi = new Moshi.Builder().build();
  /**
   * A read may stall up to 128 seconds before failing, against 8 for connecting and 12 for
   * writing; one static client serves all calls so OkHttp can reuse its connections.
   */
  private static final OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(128, TimeUnit.SECONDS)
      .writeTimeout(12, TimeUnit.SECONDS)
      .build();

  private DartApi() {
  }

  /**
   * The caller cannot tell a status error from an I/O error or a null parse except through the
   * log.
   */
  public static <T1, T2> T2 doHttpCall(String api, T1 post, Class<T1> reqClass, Class<T2> respClass) {
    final JsonAdapter<T1> reqAdapter = moshi.adapter(reqClass);
    final JsonAdapter<T2> respAdapter = moshi.adapter(respClass);
    final String json = reqAdapter.toJson(post);
    final RequestBody body = RequestBody.create(json, JSON);
    final Request request = new Request.Builder()
        .url(ConstStore.renewalUrl + api)
        .post(body)
        .build();
    // Try-with-resources closes the response on every return path, including the early null
    // returns.
    try (Response response = client.newCall(request).execute()) {
      if (!response.isSuccessful()) {
        logger.error("HTTP request failed: {} - {}", response.code(), response.message());
        return null;
      }
      try (ResponseBody respBody = response.body()) {
        if (respBody == null) {
          logger.error("HTTP empty response body");
          return null;
        }
        // The body is streamed straight into the adapter; a null result, as from a JSON null
        // literal, is treated as failure.
        final T2 respJson = respAdapter.fromJson(respBody.source());
        if (respJson == null) {
          logger.error("HTTP failed to parse JSON");
          return null;
        }
        return respJson;
      }
    } catch (IOException ex) {
      logger.error("", ex);
      return null;
    }
  }
}
