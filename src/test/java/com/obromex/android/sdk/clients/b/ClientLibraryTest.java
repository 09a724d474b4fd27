/*
 * Runs the SDK's clients against a MockWebServer that is started before each test and shut down
 * after it. One test reads a plain GET through Ping, and one counts how many profile requests
 * reach the server when every answer is a 500 internal service error. The last feeds responses and
 * failures straight into Handler, which logs each callback to outcomes for a single ordered
 * comparison.
 */
package com.obromex.android.sdk.clients.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obromex.android.sdk.TrueException;
import com.obromex.android.sdk.TrueProfile;
import com.obromex.android.sdk.b.b;
import com.obromex.android.sdk.clients.e;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;

public class ClientLibraryTest {
  private final MockWebServer server = new MockWebServer();
  private final List<String> outcomes = new ArrayList<>();

  interface Ping {
    @GET("ping")
    Call<ResponseBody> a();
  }

  /** A request handler of the library, as its clients subclass it. */
  private class Handler extends a<Integer> {
    Handler(boolean retryEnabled) {
      // The lambda logs each failure as the request code, a() and the message; 7 is the request
      // code that appears in outcomes.
      super((requestCode, exception) -> outcomes.add(requestCode + " " + exception.a() + " " + exception.getMessage()), retryEnabled, 7);
    }

    @Override
    void a() {
      outcomes.add("retry");
    }

    @Override
    void a(Integer response) {
      outcomes.add("ok " + response);
    }
  }

  /**
   * Builds a 500 response whose error body is the given plain text.
   */
  private static Response<Integer> error(String body) {
    return Response.error(500, ResponseBody.create(MediaType.get("text/plain"), body));
  }

  @Before
  public void start() throws IOException {
    server.start();
  }

  @After
  public void stop() throws IOException {
    server.shutdown();
  }

  @Test
  public void serviceSendsItsRequestsToTheEndpoint() throws Exception {
    server.enqueue(new MockResponse().setBody("pong"));
    // The trailing slash on /api/ lets Retrofit resolve ping beneath it, giving /api/ping.
    assertEquals("pong", b.a(server.url("/api/").toString(), Ping.class).a().execute().body().string());
    assertEquals("/api/ping", server.takeRequest().getPath());
  }

  @Test
  public void profileIsResentOnceOnAnInternalServiceError() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(500).setBody("internal service error"));
    server.enqueue(new MockResponse().setResponseCode(500).setBody("internal service error"));
    // A third answer is queued so that a third request, if one were sent, would be recorded and
    // fail the null check.
    server.enqueue(new MockResponse().setResponseCode(500).setBody("internal service error"));
    e client = new e(server.url("/").toString());
    TrueProfile profile = new TrueProfile();
    client.a("+15550100", profile, new c("+15550100", profile, client, true));

    RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("/profile", first.getPath());
    assertTrue(first.getBody().readUtf8().contains("\"phoneNumber\":\"+15550100\""));
    assertEquals("/profile", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    // Half a second with no further request shows the profile is resent only once.
    assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void responsesAndFailuresAreRoutedWithOneRetry() {
    Handler handler = new Handler(true);
    handler.onResponse(null, Response.success(200));
    handler.onResponse(null, error("INTERNAL SERVICE ERROR"));
    handler.onResponse(null, error("internal service error"));
    handler.onResponse(null, error("bad number"));
    handler.onResponse(null, Response.success(null));
    handler.onResponse(null, null);
    handler.onFailure(null, new IOException("offline"));
    // Upper- and lowercase internal service error both match, but only the first one triggers the
    // retry. A success with a null body and a null response both give 1 and Unknown error; other
    // errors and the IOException give 2 and their text.
    assertEquals("[ok 200, retry, 7 2 internal service error, 7 2 bad number, 7 1 Unknown error, "
        + "7 1 Unknown error, 7 2 offline]", outcomes.toString());
  }
}
