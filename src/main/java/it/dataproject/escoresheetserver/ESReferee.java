/*
 * Registers each referee websocket connection in the shared ESRefereeUsers registry on connect and
 * removes it on close; with no message handler, incoming text is ignored and the session is kept
 * only for sending.
 */
package it.dataproject.escoresheetserver;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

//CLIENT ws DEGLI ARBITRI: RICEVE I DATI DELLA PARTITA
@WebSocket
public class ESReferee {
	
	public Session session;
	
	@OnWebSocketConnect
	public void onConnect(Session session) {
		this.session = session;
		ESRefereeUsers.getInstance().join(this);
	}
	
	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		ESRefereeUsers.getInstance().part(this);
	}
}
