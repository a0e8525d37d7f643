/*
 * Keeps one shared core object that loads and saves the server's properties file, caches the text
 * of the match data file, and routes tab-separated websocket messages. Messages whose first field
 * is SRV are handled here: PING gets a PONG back to the sender, and SET_CLIENT_TYPE tags the
 * sender's socket. Any other message is forwarded unchanged through ESBenchUsers to the clients
 * whose id matches that first field. setProperties must run before updateEsData, because the data
 * path is read from the loaded properties.
 */
package it.dataproject.escoresheetserver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class ESBenchCore {
	
	//INSTANCE
	private static ESBenchCore istanza;
	
	//VARIABILI INTERNE
	private String esData = "";
		
	//VARIABILI DI COMUNICAZIONE
	static final String TEAM_HOME = "TH";
	/**
	 * Role codes sent as a message's first field: TH and TG address the team clients, ES the
	 * scoresheet client and SRV this core; setClientType accepts only TH, TG and ES.
	 */
	static final String TEAM_GUEST = "TG";
	static final String ESCORESHEET = "ES";
	static final String SERVER = "SRV";
	static final String SET_CLIENT_TYPE = "SET_CLIENT_TYPE";

	/**
	 * Of these command names, only PING and SET_CLIENT_TYPE are acted on here; messages carrying
	 * the others are forwarded as they are to the addressed client.
	 */
	static final String GET_MATCHSTATUS = "GET_MATCHSTATUS";
	static final String SET_MATCHSTATUS = "SET_MATCHSTATUS";
	static final String GET_SUB_STATUS = "GET_SUB_STATUS";
	static final String SET_SUB_STATUS = "SET_SUB_STATUS";
	static final String GET_TO_STATUS = "GET_TO_STATUS";
	static final String SET_TO_STATUS = "SET_TO_STATUS";
	static final String GET_VC_STATUS = "GET_VC_STATUS";
	static final String SET_VC_STATUS = "SET_VC_STATUS";

	static final String PING = "PING";
	static final String PONG = "PONG";
	
	static final String REQ_SUB = "REQ_SUB";
	static final String REQ_TO = "REQ_TO";
	static final String REQ_VC = "REQ_VC";
	
	static final String RES_SUB = "RES_SUB";
	static final String RES_TO = "RES_TO";
	static final String RES_VC = "RES_VC";	

	static final String GET_LUP_ROSTER = "GET_LUP_ROSTER";
	static final String SET_LUP_ROSTER = "SET_LUP_ROSTER";
	
	static final String GET_TEAM_LIST = "GET_TEAM_LIST";
	static final String SET_TEAM_LIST = "SET_TEAM_LIST";
	
	
	static final String FAIL_MESSAGE = "FAIL";
	
	/**
	 * First field of the greeting that ESBenchUsers.join sends to each new bench socket.
	 */
	static final String CONNECTION_WELCOME = "CLIENT_CONNECTED";

	/**
	 * Field separator for every message, so a tab inside a field shifts all the fields after it.
	 */
	static final String splitToken = "\t";
	
	/**
	 * Stays null until setProperties runs; main reads and writes it directly.
	 */
	public Properties properties = null;
	
	//COSTRUTTORE
	private ESBenchCore(){
	}
	
	//ISTANZA DEL SINGLETON
	public static ESBenchCore getInstance(){
		if (istanza == null){
			istanza = new ESBenchCore();
		}
		return istanza;
	}
	
	
	//FUNZIONI ACCESSORIE
	public void setProperties(){
		// A new Properties object replaces the old one, so values changed in memory but not saved
		// are lost on reload; if the file cannot be read, the message is printed and the object
		// stays empty, so lookups fall back to their defaults.
		this.properties = new Properties();
		try (InputStream is = new FileInputStream("resources/JServer_option.properties")) {
			properties.load(is); 
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	public void saveProperties(){
		try (OutputStream os = new FileOutputStream("resources/JServer_option.properties")) {
			// Rewrites the whole file from the in-memory values, with the given header line.
			properties.store(os,"JServer Option - Do Not Modify"); 
		}
		catch(Exception e){
			System.out.println(e.getMessage());
		}
	}	
	
	//DATI DELLA PARTITA INVIATI AGLI ARBITRI
	public String getEsData(){
		return esData;
	}
	
	//RILEGGE IL FILE DEI DATI DELLA PARTITA
	public void updateEsData(){
		try {
			// The path comes from jetty.esdata, falling back to resources/ESData.txt, and the
			// whole file is read into memory as UTF-8.
			esData = new String(Files.readAllBytes(Paths.get(properties.getProperty("jetty.esdata", "resources/ESData.txt"))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// Null marks a failed read; ESRefereeUsers sends nothing while it is null.
			esData = null;
		}
	}
	
	//DECODIFICA MESSAGGIO COMUNICAZIONE WEBSOCKET
	public void interpretaMessaggio(ESBench socket, String messaggio){
		// For example, "SRV\tPING\t42\tES" splits into four parts; split drops trailing empty
		// fields, and any missing field becomes "".
		String[] parti = messaggio.split(splitToken);
		
		String destinatario = parti.length > 0 ? parti[0] : "";
		String comando =      parti.length > 1 ? parti[1] : "";
		String content =      parti.length > 2 ? parti[2] : "";
		String content_additional =      parti.length > 3 ? parti[3] : "";
		
		
		// The destination must match exactly, while commands are compared ignoring case.
		if (destinatario.equals(ESBenchCore.SERVER)){
			if (comando.equalsIgnoreCase(ESBenchCore.PING)){
				// The fourth field is passed as the reply's destination.
				this.doPong(socket, content, content_additional);
			}
			if (comando.equalsIgnoreCase(ESBenchCore.SET_CLIENT_TYPE)){
				this.setClientType(socket, content);
			}
			
		}
		else {
			ESBenchUsers.getInstance().sendMessage(destinatario, messaggio);
		}//if 
	} //interpretaMessaggio
	
	//SETTA IL TIPO DI CLIENT ws COLLEGATO
	private void setClientType(ESBench socket,String content){
		// Any other type is ignored and no reply is sent.
		if (content.equalsIgnoreCase(ESBenchCore.ESCORESHEET) ||
			content.equalsIgnoreCase(ESBenchCore.TEAM_HOME) ||
			content.equalsIgnoreCase(ESBenchCore.TEAM_GUEST))
			ESBenchUsers.getInstance().setClientType(socket,content);
	} //setClientType
	
	//FUNZIONE PONG
	private void doPong(ESBench socket, String content,String destinatario){
		// For "SRV\tPING\t42\tES" the reply is "ES\tPONG\t42\t", sent only to the socket that
		// asked, without waiting for delivery.
		String data = destinatario + splitToken + ESBenchCore.PONG +splitToken + content + splitToken;
		socket.session.getRemote().sendStringByFuture(data);    
	} //do Pong
	
} //class
