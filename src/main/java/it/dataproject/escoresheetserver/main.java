/*
 * Starts the embedded Jetty server. It loads properties through ESBenchCore, redirects console
 * output to a rotating log file, resolves the port and web root, and writes both back to the
 * properties file. It then builds a handler collection from the management endpoints, the static
 * web root, a WAR web app, an optional extra static folder and two websocket contexts. After a
 * successful start it loads the match data and records the status in the properties file; if start
 * throws, it records the error and exits.
 */
package it.dataproject.escoresheetserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class main {

	
/*
 * 
 * PARAMETRI DI CONFIGURAZIONE
 * 
 */
public static class Config {
    long bandwidthLimit = 2 * 1024 * 1024;    // Bytes per sec
    long firstBurst = 5000 * 1000;
    int port = 8085;
    
	public long getFirstBurst() {
		return firstBurst;
	}
	public long getBandwidthLimit() {
		return bandwidthLimit;
	}
	public void setBandwidthLimit(long bandwidthLimit) {
		this.bandwidthLimit = bandwidthLimit;
	}
    
    public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

}
private static Config config = new Config();

static Boolean esci = false;

public static void main(String[] args) {
	ESBenchCore singleton = ESBenchCore.getInstance();
	singleton.setProperties();
	// Runs after setProperties, so an error from loading the properties still goes to the console,
	// while all later output goes to Application.log.
	setLogging();
	// The port defaults to 9696 when the key is missing; a non-numeric value throws here, before
	// any server object exists.
	int Porta = Integer.parseInt(singleton.properties.getProperty("jetty.port", "9696"));
	Server server = new Server(Porta);
	ResourceHandler publicDocs = new ResourceHandler();
	
	String path = singleton.properties.getProperty("jetty.webroot","/webroot");
	//CONTROLLA L'ESISTENZA DELLA CARTELLA WEBROOT
	if (!folderExists(path)){
		// Fallback is a webroot folder under the working directory, used without checking that it
		// exists.
		path =System.getProperty("user.dir") + File.separator + "webroot";
	}
	// Writing the resolved values back means the file shows the port and folder actually in use.
	singleton.properties.setProperty("jetty.port", String.valueOf(Porta));
	singleton.properties.setProperty("jetty.webroot", path);
	singleton.saveProperties();
	//CONTROLLA L'ESISTENZA DELLA CARTELLA DATAVOLLEY DA VISUALIZZARE COME STATICA
	String pathdvshare = singleton.properties.getProperty("jetty.dvshare","");
	if (!folderExists(pathdvshare)){
			pathdvshare = "";
	}

	System.out.println("webroot -> " + path);
		   publicDocs.setResourceBase(path);
	
	// These headers make browsers fetch static files again on every request.
	publicDocs.setCacheControl("no-store,no-cache,must-revalidate");
	
	//CONTROLLA L'ESISTENZA DELLA CARTELLA DATAVOLLEY DA VISUALIZZARE COME STATICA
	ResourceHandler dvsharefolder = null;
	// A path of three characters or fewer, such as a bare drive root, is not mounted.
	if (pathdvshare.length() > 3){
		dvsharefolder = new ResourceHandler();
		dvsharefolder.setResourceBase(pathdvshare);
	}
	
	HandlerCollection handlerCollection = new HandlerCollection();
	 
	/*
	 * 
	 * SOTTO-HANDLER PER GESTIONE STATO DI ESECUZIONE SISTEMA TRAMITE FUNZIONI API
	 * 
	 * 
	 */
	
	Handler handler = new AbstractHandler() {
		@Override
		public void handle(String target, Request baseRequest,HttpServletRequest request,
		            HttpServletResponse response) throws IOException,ServletException {
		        // Each target is tested on its own, and setHandled tells the handlers later in the
		        // collection that the request is already answered; any other target is left for
		        // them.
		        if ( target.equals("/management/close")) {
		            try {
		                baseRequest.setHandled(true);
		                //CHIUSURA SOLO DA QUESTA MACCHINA
		                if (InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress())
		                	System.exit(0);
		                // Reached only when the caller is not on the local machine, since a
		                // loopback caller ends the process first.
		                response.sendError(HttpServletResponse.SC_FORBIDDEN);
		            }
		            catch(Exception e) {  
		            	e.printStackTrace() ; 
		            }
		        }
		        if ( target.equals("/management/check")) {
		            try {
		                baseRequest.setHandled(true);
				        response.setContentType("text/html");
				        response.setStatus(HttpServletResponse.SC_OK);
				        // Fixed text that an outside caller can check to see that the server is
				        // up.
				        response.getWriter().println("SERVER_ACTIVE");
				        ((Request)request).setHandled(true);
		            }
		            catch(Exception e) {  
		            	e.printStackTrace() ; 
		            }
		        }
		        if ( target.equals("/management/logout")) {
		            try {
		                baseRequest.setHandled(true);
		                // The redirect target comes from jetty.homeUrl, with a built-in default
		                // when the key is missing.
		                String homeUrl = ESBenchCore.getInstance().properties.getProperty("jetty.homeUrl", "http://192.168.1.174:9696");
				        response.setContentType("text/html");
				        // A 401 with a Basic challenge makes the browser ask for credentials
				        // again, while the page sends it to homeUrl: after one second through the
				        // meta refresh and at once through the script.
				        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		                response.setHeader("WWW-Authenticate", "basic realm=\"Auth (datavolley)\"");
				        response.getWriter().println("<!DOCTYPE HTML>" +
				         		"<html lang=\"en-US\">" +
				         		"    <head>" +
				         		"        <meta charset=\"UTF-8\">" +
				         		"        <meta http-equiv=\"refresh\" content=\"1;url=" + homeUrl + "\">" +
				         		"        <script type=\"text/javascript\">" +
				         		"           window.location.href = \"" + homeUrl + "\"" +
				         		"        </script>" +
				         		"        <title>Page Redirection</title>" +
				         		"    </head>" +
				         		"    <body>" +
				         		"       If you are not redirected automatically, follow the <a href='" + homeUrl + "'>link to home</a>" +
				         		"    </body>" +
				         		"</html>");
				        ((Request)request).setHandled(true);
		            }
		            catch(Exception e) {  
		            	e.printStackTrace() ; 
		            }
		        }
		        if ( target.equals("/login")) {
		            try {
		                baseRequest.setHandled(true);
				        response.setContentType("text/html");
				        response.setStatus(HttpServletResponse.SC_OK);
		                response.setHeader("WWW-Authenticate", "basic realm=\"Auth (datavolley)\"");
				        // The form posts j_username and j_password to /j_security_check, the names
				        // used by servlet form login.
				        response.getWriter().println("<html><body><form method='POST' action='/j_security_check'>" + 
				        						"<input type='text' name='j_username'/><input type='password' name='j_password'/>" +
				        						"<input type='submit' value='Login'/></form></body></html>");
				        ((Request)request).setHandled(true);
		            }
		            catch(Exception e) {  
		            	e.printStackTrace() ; 
		            }
		        }
				if ( target.equals("/management/updateProperties") ) {
		            try {
		                baseRequest.setHandled(true);
				        response.setContentType("text/html");
				        response.setStatus(HttpServletResponse.SC_OK);
				        // The reply is written before the reload, so a failed reload is only
				        // printed and the caller still sees UPDATED_PROPERTIES.
				        response.getWriter().println("UPDATED_PROPERTIES");
				        ((Request)request).setHandled(true);
		                ESBenchCore singleton = ESBenchCore.getInstance();
		                singleton.setProperties();
		                
		            } catch(Exception e) {  e.printStackTrace() ; }
		        }
				if ( target.equals("/management/updateESReferee") ) {
		            try {
		                baseRequest.setHandled(true);
		                ESBenchCore singleton = ESBenchCore.getInstance();
		                // The file is reread first, so the push that follows sends the new text;
		                // no response body is written.
		                singleton.updateEsData();
		                ESRefereeUsers.getInstance().updateAllUsers();
		            } catch(Exception e) {  e.printStackTrace() ; }
		        }
		    } 			
		}; //abstract handler

	WebAppContext context = new WebAppContext();
	// The WAR is expected inside the resolved web root folder.
	context.setWar(path + "/DPUtilities.war");
	context.setContextPath("/DPUtilities");
		    
	config.setPort(Porta);

	// Context path plus servlet path makes the referee socket reachable at
	// /websocketES/websocketES; the bench socket is likewise at
	// /websocketESBench/websocketESBench.
	ServletHolder holderEvents = new ServletHolder("ws-events", EventServlet.class);
    ServletContextHandler webSocketReferee = new ServletContextHandler(ServletContextHandler.SESSIONS);
        webSocketReferee.setContextPath("/websocketES");
        webSocketReferee.addServlet(holderEvents,"/websocketES");
	

	/*
	 * SOTTO APPLICAZIONE WEBSOCKET - COMUNICAZIONE ESCORESHEET
	 */

	ServletHolder holderESBenchSocket = new ServletHolder("ws-events", ESBenchServlet.class);
    ServletContextHandler webSocketESBench = new ServletContextHandler(ServletContextHandler.SESSIONS);
        webSocketESBench.setContextPath("/websocketESBench");
        webSocketESBench.addServlet(holderESBenchSocket,"/websocketESBench");
		    
	//LA CARTELLA DVSHARE VIENE AGGIUNTA SOLO SE PRESENTE
	if (dvsharefolder != null){
    	// The management handler comes first, so its targets are marked handled before the static
    	// and web app handlers run.
    	handlerCollection.setHandlers(new Handler[] { handler, publicDocs, context, dvsharefolder, webSocketReferee, webSocketESBench});	
	}
	else{
		handlerCollection.setHandlers(new Handler[] { handler, publicDocs, context, webSocketReferee, webSocketESBench});	
	}
	
	
	server.setHandler(handlerCollection);
		    
	try {
		 if (esci == false){
			//CREA SERVER
			server.start();
			// Until this runs, the cached match data is still its initial empty text.
			singleton.updateEsData();

		    	singleton.properties.setProperty("jetty.serverStatus", "SERVER_ACTIVE");
		    	singleton.properties.setProperty("jetty.serverError", "NO_ERROR");
		    	singleton.saveProperties();
	    	 }
		 } 
		 catch (Exception e) {
			 // The failure is stored in the properties file so it can be read there after the
			 // process exits.
			 singleton.properties.setProperty("jetty.serverStatus", "SERVER_ERROR");
			 singleton.properties.setProperty("jetty.serverError", "SERVER_ERROR" + " " + e.toString());
			 singleton.saveProperties();
			 System.exit(0);
		 }
		}//main
			
	//SETTA FILE DI LOG DI SISTEMA		
		    private static void setLogging() {
		    	try{	
		    		File f = new File("Application.log");
		    		// Rotation starts once the log exceeds 1,048,576 bytes; a missing log has
		    		// length 0 and is left alone.
		    		if (f.length() > (1024*1024)) {
		    			File fDest = new File("Application.bak");
		    			if (fDest.exists()) {
		    				fDest.delete();
		    				
		    			}
		    			
						try { 
							// A failed copy is ignored and the log is still deleted, so that
							// content would be lost.
							copyFile(f,fDest);
		    			} catch (IOException e) {	}
							f.delete();
		    		}
		    		f = null;
		    		
				    // Opened in append mode; each non-empty println(String) gets a time prefix, as
				    // in "14:05 server started", while other print calls are written without it.
				    PrintStream fileStream = new PrintStream(new FileOutputStream("Application.log", true)) {
				        @Override
				        public void println(String x) {
				            if (!x.isEmpty()) {
				                x = now(getMaskTime()) + " " + x;
				            }
				            super.println(x);
				        }
				    };
				    
				    
				    System.setOut(fileStream);
				    // Standard error goes to the same file, so printStackTrace output also lands
				    // in the log.
				    System.setErr(fileStream);
		    	}
		    	catch (FileNotFoundException e) {}
			} //set cose logging
		    
		    
//data e ora correnti nel formato indicato
			public static String now(String dateFormat) {
				Calendar cal = Calendar.getInstance();
				// A new formatter is built on each call, using the current time in the default
				// zone.
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
				return sdf.format(cal.getTime());
			}
			
			//settaggio del formato ora per scrittura nel log
			public static String getMaskTime() {
				String mask_time = "HH:mm";
				if (Locale.getDefault().equals(Locale.US)) {
					mask_time = "HH:mm";
				}
				return mask_time;
			} //getmasktime
 			
			/* 
			 * 			
			 * 			
			 * 		FUNZIONE PER COPIARE IL VECCHIO FILE IN UN FILE DI BACK.UP .BAK
			 * 
			 * 		PER RIAVVIARE UNA NUOVO FILE DI LOG DI SISTEMA
			 * 
			 * 
			 * 
			 */			
		    
		
		    public static void copyFile(File sourceFile, File destFile) throws IOException {
		    	if (!destFile.exists()) {
					destFile.createNewFile();
			}
		    FileChannel source = null;
		    FileChannel destination = null;

		    try {
		        source = new FileInputStream(sourceFile).getChannel();
		        destination = new FileOutputStream(destFile).getChannel();
		        // Copies from position 0 up to the source's size at the moment of the call.
		        destination.transferFrom(source, 0, source.size());
		    } finally {
		        if(source != null) {
		            source.close();
		        }
		        if(destination != null) {
		            destination.close();
		        }
		    }
		}//copy file


/*
 * 
 * 			
 * function controllo locazione cartella webroot
 * 
 * 
 * 
 */
		    private static boolean folderExists(String folder) {
		    	// Any existing path counts, and relative paths are resolved against the working
		    	// directory.
		    	File folderExisting = new File(folder);
			    if (folderExisting.exists()) {
			    	return true;
			    }
			    return false;
		    } // check folder exist
		    
} //public class main
