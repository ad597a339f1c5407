/*
 * Serves icon files over HTTP on port 8100. start() creates the server at most once, keeps it in
 * the static field running, and hands requests to handle on a cached thread pool. handle maps a
 * GET path onto the configured icon directory, which defaults to the work directory, and refuses
 * paths whose canonical form leaves it. It then streams the file as image/png or answers 404.
 */
package nop.osmc.generator.simple;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.Executors;

import nop.ndsc.NDSC;

public class IconServer implements HttpHandler
  {
  private static HttpServer 
    running;
  
  public static void start ()
    {
    // If creation fails, running stays null, so a later call tries again.
    if (running != null)
      return;
    
    try
      {
      InetSocketAddress
        addr = new InetSocketAddress (8100);
      HttpServer 
        server = HttpServer.create (addr, 0);
      server.createContext("/", new IconServer());
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
      System.out.println("Server is listening on port 8100" );
      running = server;
      }
    catch (IOException e)
      {
      e.printStackTrace ();
      }
    }
  
  
  @Override
  public void handle (HttpExchange exchange) throws IOException
    {
    String 
      requestMethod = exchange.getRequestMethod();
    if (requestMethod.equalsIgnoreCase("GET")) 
      {
      // The request URI starts with a slash, so "/pin.png" resolves to pin.png inside the icon
      // directory; any query text stays in the name.
      File
        icon = new File (NDSC.config.get ("iconDir", NDSC.getWorkDir()), exchange.getRequestURI().toString());
      System.out.println
        ("Reqeuest for " + icon.getPath());
      // only serve files inside the icon directory
      String
        iconDir = new File (NDSC.config.get ("iconDir", NDSC.getWorkDir()), ".").getCanonicalPath();
      // Canonical paths resolve ".." and links, and appending the separator keeps a sibling such
      // as "icons2" from passing as inside "icons".
      boolean
        inside = icon.getCanonicalPath().startsWith (iconDir + File.separator);
    
      if (inside && icon.exists())
        {
        System.out.println
          ("Transferring");

        Headers
          responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set("Content-Type", "image/png");
        responseHeaders.set("Content-Length", Long.toString (icon.length()));
        responseHeaders.set("Last-Modified", new Date(icon.lastModified()).toString()); 
        // In this server API, a length of 0 selects chunked transfer encoding, so the body can be
        // written afterwards.
        exchange.sendResponseHeaders (200, 0);
        OutputStream
          responseBody = exchange.getResponseBody();
        // The whole file is read into memory with one read call before it is sent.
        byte []content = new byte [(int) icon.length()];
        FileInputStream
          in = new FileInputStream (icon);
        in.read (content);
        in.close();
        responseBody.write (content);
        responseBody.close();
        }
      else
        {
        exchange.sendResponseHeaders (404, 0);
        OutputStream
          responseBody = exchange.getResponseBody();
        responseBody.write ("HTTP/1.0 404 Not found".getBytes ());
        responseBody.close();
        System.out.println
          ("Not found");
        }
      }
    }

  
  }
