package it.dataproject.escoresheetserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ESBenchUsers {
	
	private static final ESBenchUsers INSTANCE = new ESBenchUsers();
	
	public static ESBenchUsers getInstance() {
		return INSTANCE;
	}
	
	private List<ESBench> members = new CopyOnWriteArrayList<>();
	
	
	//AGGIUNGE CLIENT ALLA LISTA
	public void join(ESBench socket) {
		
		//AGGIUNGE CLIENT ALLA LISTA
		members.add(socket);
		
		//INVIA MESSAGGIO DI ACCOGLIENZA
		String data = ESBenchCore.CONNECTION_WELCOME + ESBenchCore.splitToken + "estest";
		
		if (data != null)
			try{
				socket.session.getRemote().sendStringByFuture(data);  
			} catch (Exception e){
				e.printStackTrace();
			}
 	} //join
	
	//RIMUOVE CLIENT 
	public void part(ESBench socket) {
		members.remove(socket);
	}
	
	//SEGNALA UNA VARIAZIONE E ORDINA DI AGGIORNARE I CLIENT CONNESSI
	public void updateAllUsers(){

		//TODO aggiorna tutti i client ws
		return;
	} //updateallusers
	
	private ESBenchCore singleton = ESBenchCore.getInstance();


	public void setClientType(ESBench socket, String type_member) {
		for (ESBench member : members) {
			try{
				//SE è l'utente che sta facendo la richiesta
				if(member.equals(socket)){
					member.setId(type_member);
				}
			}
			catch(Exception e){ 
				e.printStackTrace() ;
			}
		}
	}


	public void sendMessage(String destinatario, String messaggio) {
		for (ESBench member : members) {
			try{
				//SE è il destinatario del messaggio
				if(member.getId().equalsIgnoreCase(destinatario)){
					member.session.getRemote().sendStringByFuture(messaggio);
				}
			}
			catch(Exception e){ 
				e.printStackTrace() ;
			}
			
		}//for
	}
}//class
