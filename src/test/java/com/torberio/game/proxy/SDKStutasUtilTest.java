/*
 * Checks what SDKStutasUtil sends and logs, using Robolectric activities and a local HttpServer
 * that receives every plain http request through the JVM proxy settings. The handler queues each
 * request URI and answers with the current reply field, so a test can change the reply before
 * making its call. Helpers wait on the queue and poll the XM log tag with timeouts, because the
 * request and its log line may arrive only after the call returns.
 */
package com.torberio.game.proxy;

import static org.junit.Assert.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The stats server is stood in by a local HttpServer that the JVM's http proxy settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKStutasUtilTest {
	private HttpServer server;
	private final BlockingQueue<String> requests=new LinkedBlockingQueue<String>();
	private String reply="{\"result\":true}";
	private Activity game;

	@Before
	public void setUp() throws IOException{
		// Port 0 lets the system choose a free port, which is read back below for the proxy
		// setting.
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// Through a proxy the request line holds the absolute URI, so the recorded text
				// starts with scheme and host.
				requests.add(ex.getRequestURI().toString());
				byte[] body=reply.getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		game=Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown(){
		server.stop(0);
	}

	private String sent() throws InterruptedException{
		// Waits up to 10 seconds; a null result fails the test as no request sent.
		String uri=requests.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request", uri);
		return uri;
	}

	private boolean logged(String text) throws InterruptedException{
		// Retries 100 times with 50 ms sleeps, so it gives up after about 5 seconds.
		for(int i=0;i<100;i++){
			for(ShadowLog.LogItem item:ShadowLog.getLogsForTag("XM")){
				if(item.msg.contains(text)){
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void statusReportSendsTypeProductExtAndLogsResult() throws Exception{
		SDKStutasUtil.getInstance().sendData(game, "devEngine", "unity");
		String uri=sent();
		assertTrue(uri, uri.startsWith("http://dev.example/client?"));
		assertTrue(uri, uri.contains("type=devEngine"));
		assertTrue(uri, uri.contains("product=10001"));
		assertTrue(uri, uri.contains("devEngine=unity"));
		assertTrue(uri, uri.contains("ext=unity"));
		assertFalse(uri, uri.endsWith("&"));
		assertTrue(logged("Handle Result = true"));
	}

	@Test
	public void packageCheckSendsPackageNameAndNoEmptyExt() throws Exception{
		SDKStutasUtil.getInstance().sendData(game, "pkgCheck");
		String uri=sent();
		assertTrue(uri, uri.contains("packageName=com.torberio.game.proxy"));
		assertFalse(uri, uri.contains("ext="));
		assertTrue(logged("Handle Result = true"));
	}

	@Test
	public void engineReportFallsBackToJava() throws Exception{
		SDKStutasUtil.getInstance().sendDevEngine(game);
		assertTrue(sent().contains("type=java"));
		assertTrue(logged("Handle Result = true"));
	}

	@Test
	public void splashScreenShowsToastAndSendsNothing() throws Exception{
		Activity splash=Robolectric.buildActivity(XMSplashActivity.class).setup().get();
		SDKStutasUtil.getInstance().sendData(splash, "login");
		assertEquals("只需在游戏自己的Activity中调用各个接口，请不要在Splash界面调用！", ShadowToast.getTextOfLatestToast());
		// A second with no queued request is taken to mean the splash screen sent nothing.
		assertNull(requests.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void replyWithoutResultIsOnlyLogged() throws Exception{
		// The handler reads this field on each request, and JUnit builds a fresh test instance per
		// test, so only this test gets the empty reply.
		reply="{}";
		SDKStutasUtil.getInstance().sendData(game, "login");
		assertTrue(sent().contains("type=login"));
		// This negative check passes only after waiting the full 5 seconds.
		assertFalse(logged("Handle Result"));
	}
}
