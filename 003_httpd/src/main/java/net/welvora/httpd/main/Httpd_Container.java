/*
 * Runs the HTTP listener: it creates the configured number of Httpd_Instance workers, binds a
 * ServerSocket and starts a low-priority listener thread, and the constructor blocks until that
 * thread signals that it is running. The run loop accepts each connection and hands it to the
 * first idle worker through kickInstance, either rotating through the workers or always starting
 * at the first one. When every worker stays busy past the configured wait, the client gets a 503
 * error. dispose stops the workers and unblocks the pending accept() so the loop can exit.
 */
package net.welvora.httpd.main;

import de.norvania.io.CRLFInputStream;
import de.norvania.io.ExtendedBufferedOutputStream;
import de.norvania.util.Application;
import de.norvania.util.HelperDT;
import de.norvania.util.HelperFormat;
import de.norvania.util.InitializationException;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;

import java.io.BufferedInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.config.VHost_Configuration;
import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.mods.Mod_Error_Response;
import net.welvora.httpd.mods.Mod_Statistics;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.GlobalStatistics_Record;
import net.welvora.httpd.util.Helper;
import net.welvora.httpd.util.Statistics;
import net.welvora.httpd.util.Statistics_Record;

/**
  * Container object handling a number of instances
  */
public class Httpd_Container extends Application implements Runnable {
  /*
      STATIC MEMBERS
  */
  /**
    * Number of successfully served connections
    */
  private static volatile int intConnectionsServed = 0;
  
  
  /*
      PRIVATE MEMBERS
  */
  /**
    * Configuration object
    */
  private Configuration cnfConfig = null;
  /**
   * Shared with every instance and used for all log output of the container.
   */
  private LogContext logContext = null;  
  private VHost_Configuration vhConfig = null;
  
  /**
    * Instance container
    */
  private Vector vecInstances = null;
  
  /**
    * Container running status
    */
  private Thread thrd = null;
  /**
   * Cleared by dispose(); run() checks it again after accept() returns so that a wake-up
   * connection ends the loop.
   */
  private boolean blnIsRunning = false;
  /**
   * Listening socket; set to null once destroyServerSocket() has closed it.
   */
  private ServerSocket ssok = null;
  
  /**
    * Next instance to try (round-robin)
    */
  private int intLastInstance = 0;
  
  /**
    * Lockobjects for waiting for events
    */
  private LockObject loWait = null;
  /**
   * init() waits on this lock until run() notifies it, so construction finishes only once the
   * listener loop is running.
   */
  private LockObject loThreadRunning = null;
  
  
  /*
      CONSTRUCTOR
  */
  /**
    * Constructor
    * 
    * @param cnfConfig Configuration object
    */
  public Httpd_Container(Configuration cnfConfig, VHost_Configuration vhConfig, LogContext logContext) {
    super();
    
    // The name is set before init() because init() names the listener thread with getThreadName().
    setThreadName("Httpd_Container");
    
    this.cnfConfig  = cnfConfig;
    this.vhConfig = vhConfig;
    this.logContext = logContext;
    
    init();

    resetThreadName();
  }
  
  
  /*
      PRIVATE METHODS
  */
  /**
    * Destroy server socket and it's connections
    */
  private void destroyServerSocket() {
    String strAddress = this.ssok.getInetAddress().getHostAddress();
    if (strAddress.equals("0.0.0.0")) {
      try {
        strAddress = InetAddress.getLocalHost().getHostAddress();
      } catch (Throwable t) {
        strAddress = "127.0.0.1";
      }
    }
    try {
      // Send pseudo connect to let loose server socket accept()
      new Socket(strAddress, this.ssok.getLocalPort());
    } catch (Throwable t) {
    }
    // Closed after the pseudo connect, so the blocked accept() has already returned.
    Helper.close(this.ssok);
    this.ssok = null;
  }
  
  
  /**
    * Release resources
    */
  public void dispose() {
    // Cleared first so that the connection opened by destroyServerSocket() makes run() log a
    // shutdown and return instead of dispatching it.
    this.blnIsRunning = false;
    this.blnDisposed = true;
    
    if (this.vecInstances != null) {
      // Each instance's dispose() clears its running flag and wakes its thread so it can leave its
      // loop.
      for (int i = 0; i < this.vecInstances.size(); i++) {
        this.logContext.write(new StringBuffer("D Stopping instance ").append(i + 1).append("/").append(this.vecInstances.size()).toString());
        ((Httpd_Instance)this.vecInstances.elementAt(i)).dispose();
      }
      this.vecInstances.removeAllElements();
    }
    
    if (this.ssok != null) {
      destroyServerSocket();
    }
    
    if (this.loWait != null) {
      this.loWait.dispose();
      this.loWait = null;
    }
    
    if (this.loThreadRunning != null) {
      this.loThreadRunning.dispose();
      this.loThreadRunning = null;
    }
    
    this.blnDisposed = true;
    
    this.logContext.write("# Instances disposed");
  }
  
  
  /**
    * Write status data to configured output file
    */
  public synchronized void dumpStatus() {
    this.logContext.write("# Dumping status");
    
    Date d = new Date();
        
    PrintWriter pw = null;
    try {
      // The writer auto-flushes on println, and the file is overwritten on each dump.
      pw = new PrintWriter(new FileWriter(this.cnfConfig.strStatusExportFile), true);

      // When a recipient is configured, the report starts with From, To and Subject header lines
      // and a blank separator line.
      if (this.cnfConfig.strStatusExportTo.length() > 0) {
        pw.println("From: \"WelvoRa::HTTPD 1.63\" <>");
        pw.println(new StringBuffer("To: ").append(this.cnfConfig.strStatusExportTo).toString());
        pw.println(new StringBuffer("Subject: ").append(this.cnfConfig.strStatusExportSubject).toString());
        pw.println("");
      }
            
      // Counts the instances whose last-used time is nonzero, meaning they have served at least
      // once. It is not a peak of concurrent use.
      int intMaxUsed = 0;
      for (int i = 0; i < this.vecInstances.size(); i++) {
        Httpd_Instance in = (Httpd_Instance)this.vecInstances.elementAt(i);
        StringBuffer strb = new StringBuffer();
        strb.append(HelperFormat.buildID(i + 1, this.vecInstances.size()));
        // A value of 0 means the instance has never received a connection since it was created.
        long lngUsed = in.timeLastUsed();
        strb.append(new StringBuffer(" ").append((in.isBusy()?" BUSY":" idle")).toString());
        strb.append(" Used ");
        if (lngUsed == 0) {
          strb.append("----- never -----");
        } else {
          d.setTime(lngUsed);
          strb.append(new StringBuffer(String.valueOf(HelperDT.getDDMMYY(d))).append(" ").append(HelperDT.getHHMMSS(d)).toString());
          intMaxUsed++;
        }
        pw.println(strb.toString());
      }
      pw.println("");
      pw.println(new StringBuffer("Max instances used: ").append(intMaxUsed).toString());
      
      int intHosts = 0;
      Statistics[] stat = Mod_Statistics.getStatistics();
      for (int i = 0; i < stat.length; i++) {
        // Each Statistics_Record entry is counted as one virtual host.
        if (stat[i] instanceof Statistics_Record) {
          intHosts++;
        }
      }
      pw.println(new StringBuffer("Number of virtual hosts: ").append(intHosts).toString());
      pw.println("");

      pw.println("Global statistics");
      pw.println("=========================================================");
      // Global records are printed first and virtual-host records afterwards, each exported at
      // detail level 1.
      for (int i = 0; i < stat.length; i++) {
        if (stat[i] instanceof GlobalStatistics_Record) {
          stat[i].setDetailLevel(1);
          stat[i].export_text(pw);
        }
      }
      pw.println("=========================================================");
      pw.println("");

      pw.println("VHost statistics");
      for (int i = 0; i < stat.length; i++) {
        if (stat[i] instanceof Statistics_Record) {
          pw.println("=========================================================");
          stat[i].setDetailLevel(1);
          stat[i].export_text(pw);
          pw.println("=========================================================");
          pw.println("");
        }
      }
      
      pw.println("[END]");

    } catch (IOException e) {
      // Write failures are only logged, and the writer is still closed below.
      this.logContext.write(new StringBuffer("? Error writing status '").append(this.cnfConfig.strStatusExportFile).append("' ").append(e.toString()).toString());      
    }    
    Helper.close(pw);
  }
  

  /**
    * Send an error response
    * @param sok Socket to use
    * @param intErr Error code to send
    */
  private void errorResponse(Socket sok, int intErr) {
    if (sok == null) {
      return;
    }

    // Request object
    Http_Request httpREQ = new Http_Request();

    // Response object
    Http_Response httpRES = new Http_Response();     
          
    IntermediateModuleData imd = new IntermediateModuleData();
    try {
      httpREQ.crlfisRequest = new CRLFInputStream(new BufferedInputStream(sok.getInputStream(), this.cnfConfig.intStreamBufferSize));
      // The header is read first so the virtual host is known for the error page. If no header
      // arrives, nothing is sent.
      if (!httpREQ.loadHeader(this.logContext)) {
        return;
      }
      
      imd.iniVHOST = this.vhConfig.getIniManager(httpREQ.strVHost);
      imd.init();
        
      // The status code is set before the error module runs, and the module builds the page from
      // it.
      httpRES.intStatusCode = intErr;
      httpRES.osResponse = new ExtendedBufferedOutputStream(sok.getOutputStream(), this.cnfConfig.intStreamBufferSize);
      // Send error response
      Mod_Error_Response mdERR = new Mod_Error_Response(this.cnfConfig, this.logContext);
      mdERR.processRES(httpREQ, imd, httpRES);
      // The buffered output only reaches the client after this flush. The caller closes the
      // socket.
      httpRES.osResponse.flush();
        
    } catch (IOException e) {
    } catch (Throwable t) {
      this.logContext.write("? Error during errorResponse(...)", t);
    }    
  }

  
  /*
      PUBLIC METHODS
  */
  /**
    * Getter for number of successfully served connections
    */
  public static int getConnectionsServed() {
    return Httpd_Container.intConnectionsServed;
  }
  
  
  /**
    * Getter for number of instances
    */
  public int getInstanceCount() {
    return this.vecInstances.size();
  }
  
  
  /**
    * Get the bound address
    */
  public InetAddress getSocketAddress() {
    // Returns the wildcard address when the listen IP is configured as "*".
    return this.ssok.getInetAddress();
  }


  /**
    * Get the bound port
    */
  public int getSocketPort() {
    return this.ssok.getLocalPort();
  }
  
  
  /**
    * Initialize the HTTP daemon
    */
  private void init() {
    this.blnDisposed = false;
    this.blnIsRunning = false;
    
    this.loWait = new LockObject();
    // The capacity is preallocated to the configured instance count.
    this.vecInstances = new Vector(this.cnfConfig.intHTTP_instances);
    this.loThreadRunning = new LockObject();
        
    int i = 0;
    try {
      // Initialize instances
      for (; i < this.cnfConfig.intHTTP_instances; i++) {
        // Each Httpd_Instance constructor returns only after its worker thread is waiting for a
        // socket.
        Httpd_Instance in = new Httpd_Instance(this.cnfConfig, this.vhConfig, this.logContext, i);
        this.vecInstances.addElement(in);  
      }
      
    } catch (InitializationException e) {
      // Instances created so far are disposed before the failure is passed on.
      dispose();
      throw new InitializationException();

    } catch (Throwable t) {
      this.logContext.write("? Unhandled exception during creating instances", t);
      dispose();
      throw new InitializationException();
    }

    this.logContext.write(new StringBuffer("D ").append(this.cnfConfig.intHTTP_instances).append(" instances created").toString());
    this.logContext.write(new StringBuffer("D Opening Server Socket on ").append(this.cnfConfig.strServer_Socket_listen_ip).append(":").append(this.cnfConfig.intServer_Socket_listen_port).append(" with backlog ").append(this.cnfConfig.intServer_Socket_backlog).toString());    
    // Initialize server socket
    try {
      InetAddress ina = null;
      // "*" leaves the bind address null, so the ServerSocket accepts on all local addresses.
      if (!this.cnfConfig.strServer_Socket_listen_ip.equals("*")) {
        ina = InetAddress.getByName(this.cnfConfig.strServer_Socket_listen_ip);
      }
      this.ssok = new ServerSocket(this.cnfConfig.intServer_Socket_listen_port, 
                                   this.cnfConfig.intServer_Socket_backlog, 
                                   ina);
      this.logContext.write(new StringBuffer("D Server Socket opened (").append(this.ssok.getInetAddress()).append(")").toString());
    } catch (Throwable t) {
      // On failure the instances are released and init() returns without starting the listener. No
      // exception reaches the constructor's caller.
      this.logContext.write("? Error creating server socket", t);
      dispose();
      return;
    }

    // Initialize listener-thread on top of instances
    this.thrd = new Thread(this, getThreadName());
    // Minimum priority is used because this thread only accepts and dispatches. The workers run at
    // normal priority.
    this.thrd.setPriority(Thread.MIN_PRIORITY);
    this.thrd.start();

    // No return untill run() tells us to go on
    this.loThreadRunning.lo_wait();
  }
  
  
  /**
    * Kick an instance
    */
  private boolean kickFreeInstance(Socket sok) {
    // Simulate overload?
    if (this.cnfConfig.blnSimulateOverload) {
      // Makes every dispatch attempt fail, so every connection ends in the 503 path after the full
      // wait.
      return false;
    }
    // Round-robin or start on top
    if (!this.cnfConfig.blnHTTP_roundrobin) {
      // Without round-robin the search always starts at index 0, so lower-numbered instances are
      // filled first.
      this.intLastInstance = 0;
    }
    // Each instance is offered the socket at most once per call. With 3 instances and
    // intLastInstance at 2, the order is 2, 0, 1, and the next call starts at 2 again.
    for (int i = 0; i < this.vecInstances.size(); i++) {
      if (this.intLastInstance >= this.vecInstances.size()) {
        this.intLastInstance = 0;
      }
      Httpd_Instance hi = (Httpd_Instance)this.vecInstances.elementAt(this.intLastInstance);
      this.intLastInstance++;
      if (hi.kickInstance(sok)) {
        return true;
      }
    }
    return false;
  }
  
  
  /**
    * Main loop of the HTTP listener
    */
  public void run() {
    Socket sok = null;
    this.blnIsRunning = true;

    this.logContext.write("# Container started, ready to answer requests!");

    while (this.blnIsRunning) {
      try {
        // The first notify releases init(), which waits on this lock.
        this.loThreadRunning.lo_notify();
        
        // Blocks until a client connects or destroyServerSocket() opens its wake-up connection.
        sok = this.ssok.accept();
        
        if (!this.blnIsRunning) {
          this.logContext.write("# Shutdown");
          Helper.close(sok);
          return;
        }
        
        // Converts the maximum wait into 100 ms steps. For example, 5000 ms gives 50, which means
        // up to 51 dispatch attempts with 50 pauses of 100 ms before the 503. Values below 100 ms
        // give 0, so there is one attempt and an immediate 503.
        int intRetryMax = (int)(this.cnfConfig.lngInstanceMaxWait / 100);
        int intRetry = 0;
        boolean blnDone = false;
        while (!blnDone) {
          blnDone = kickFreeInstance(sok);
          if (!blnDone) {
            intRetry++;
            if (intRetry > intRetryMax) {
              this.logContext.write(new StringBuffer("! System still busy after ").append(intRetry).append(" retries, sending 503").toString());
              errorResponse(sok, 503);
              Helper.close(sok);
              break;
            }
            // Pauses for up to 100 ms before retrying the dispatch.
            this.loWait.lo_wait(100);
          }
        }
        if (blnDone) {
          // Counts only connections handed to an instance. Connections answered with 503 are not
          // counted.
          intConnectionsServed++;
          if (intRetry != 0) {
            this.logContext.write(new StringBuffer("! Processed request after ").append(intRetry).append(" retries").toString());
          }
        }
        // Wait for the next connection
        continue;
        
      } catch (IOException e) {
        // Socket error
        Helper.close(sok);
        // After an accept() failure the client socket is dropped and accepting continues. Once
        // shutdown has begun, the loop is left instead.
        if (this.blnIsRunning) {
          // server socket error, re-run
          continue;
        }

      } catch (Throwable t) {
        // Any other error is treated as fatal: both sockets are closed, and everything is disposed
        // unless shutdown is already in progress.
        Helper.close(sok);
        Helper.close(this.ssok);
        if (this.blnIsRunning) {
          this.logContext.write("? Can't continue", t);
          dispose();
        }
      }
      // Exit run()
      break;
    }
  }
}
