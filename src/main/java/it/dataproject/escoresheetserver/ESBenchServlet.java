/*
 * Jetty websocket servlet that registers ESBench, so the factory creates an ESBench endpoint for
 * each connection on this servlet's path.
 */
package it.dataproject.escoresheetserver;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class ESBenchServlet extends WebSocketServlet{
	
	@Override
	public void configure(WebSocketServletFactory factory) {
		System.out.println("initialize Servelet Socket");
		factory.register(ESBench.class);
	}
}
