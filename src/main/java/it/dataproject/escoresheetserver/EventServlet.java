/*
 * Jetty websocket servlet that registers ESReferee, so each connection gets its own ESReferee
 * endpoint; main mounts it under /websocketES.
 */
package it.dataproject.escoresheetserver;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class EventServlet extends WebSocketServlet{
	
	@Override
	public void configure(WebSocketServletFactory factory) {
		System.out.println("initialize Servelet Socket");
		factory.register(ESReferee.class);
	}
}
