package it.dataproject.escoresheetserver;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

//CLIENT ws DI ESCORESHEET E DELLE PANCHINE (TIPO ES, TH, TG)
@WebSocket
public class ESBench {
	
	public Session session;
	
	//TIPO DI CLIENT, VUOTO FINCHE' IL CLIENT NON LO IMPOSTA
	private String id = "";
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	@OnWebSocketConnect
	public void onConnect(Session session) {
		this.session = session;
		ESBenchUsers.getInstance().join(this);
	}
	
	@OnWebSocketMessage
	public void onMessage(String message) {
		ESBenchCore.getInstance().interpretaMessaggio(this, message);
	}
	
	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		ESBenchUsers.getInstance().part(this);
	}
}
