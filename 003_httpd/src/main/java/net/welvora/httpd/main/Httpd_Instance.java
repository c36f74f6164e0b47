package net.welvora.httpd.main;

import de.norvania.io.CRLFInputStream;
import de.norvania.io.ExtendedBufferedOutputStream;
import de.norvania.util.Application;
import de.norvania.util.HelperFormat;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.config.VHost_Configuration;
import net.welvora.httpd.mods.IntermediateModuleData;
import net.welvora.httpd.mods.Mod_Base;
import net.welvora.httpd.mods.Mod_Dummy;
import net.welvora.httpd.mods.Mod_Statistics;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.CLF_Logger;
import net.welvora.httpd.util.Helper;

/**
  * HTTP request processor, instanciated by Httpd_Container
  */
public class Httpd_Instance extends Application implements Runnable {
  /*
      PRIVATE MEMBERS
  */
  /**
    * Instance number
    */
  private int intInstanceNb = 0;
  
  /**
    * Configuration
    */
  private Configuration cnfConfig = null;
  private LogContext logContext = null;  
  private VHost_Configuration vhConfig = null;
  
  /**
    * Instance state
    */
  private Thread thrd = null;
  private boolean blnIsRunning = false;
  private LockObject loNotify = null, loThreadRunning = null;
  private long lngTimeLastUsed = 0;
  
  /**
    * Status during processing step
    */
  private boolean blnKeepAlive = false;
  private Socket sok = null;
  private Http_Request httpREQ = null;
  private Http_Response httpRES = null;
  private IntermediateModuleData imd = null;
  
  
  
  /**
    * Protocol module container
    * This is user definable through configuration file
    */
  Vector vecModules = null;
  Hashtable hshModules = null;
  

  /*
      CONSTRUCTOR
  */
  /**
    * Constructor:
    * - Initializes member variables
    * - Instanciate configured protocol modules
    * - Start worker thread
    * 
    * @param cnfConfig Configuration object
    * @param intInstanceCounter Current instance index [0...n-1]
    */
  public Httpd_Instance(Configuration cnfConfig, 
                        VHost_Configuration vhConfig, 
                        LogContext logContext, 
                        int intInstanceCounter) {
    super();
    
    this.cnfConfig = cnfConfig;
    this.vhConfig = vhConfig;
    this.logContext = logContext;
    
    this.intInstanceNb = intInstanceCounter;
    setThreadName(new StringBuffer("Httpd_Instance ").append(HelperFormat.buildID(intInstanceCounter + 1, cnfConfig.intHTTP_instances)).toString());

    init();

    resetThreadName();
  }
  
  
  /*
      PRIVATE METHODS
  */
  /**
    * Makes sure httpREQ, httpRES and sok are closed
    */
  private void closeStreams() {
    if (this.httpRES != null) {
      Helper.close(this.httpRES.osResponse);
    }    
    if (this.httpREQ != null) {
      Helper.close(this.httpREQ.crlfisRequest);
    }    
    Helper.close(this.sok);
    // sok == null is the idle marker: clearing it makes isBusy() false and lets kickInstance()
    // accept the next connection.
    this.sok = null;
  }
  
  
  /**
    * Release resources
    */
  public void dispose() {
    this.blnIsRunning = false;
    this.blnDisposed = true;
    
    if (this.loThreadRunning != null) {
      this.loThreadRunning.dispose();
      this.loThreadRunning = null;
    }

    // Closing the socket breaks a blocked read in a busy worker; the notify wakes an idle one,
    // which then sees blnIsRunning false and exits.
    Helper.close(this.sok);
    this.loNotify.lo_notify();
    
    // Notify Modules to cleanup
    Enumeration e = this.hshModules.elements();
    while (e.hasMoreElements()) {
      Mod_Base mod = (Mod_Base)e.nextElement();
      try {
        mod.dispose();
      } catch (Throwable t) {
        this.logContext.write(new StringBuffer("? Error disposing module ").append(mod.toString()).toString(), t);
      }
    }  
    this.loNotify.dispose();
  }
  
  
  /**
    * Return Mod_Base module object from module name
    * 
    * @param strName Name of module
    * @return Mod_Base module object, a Mod_Dummy if not found
    */
  private Mod_Base getModByName(String strName) {
    // Keys are each module's toString() while lookups are upper-cased, so a module is found by
    // name only if its toString() is upper case.
    Mod_Base mb = (Mod_Base)this.hshModules.get(strName.toUpperCase());
    if (mb == null) {
      this.logContext.write(new StringBuffer("? Cannot find module ").append(strName).toString());
      // A new Mod_Dummy is created on every failed lookup and is not stored.
      mb = new Mod_Dummy(this.cnfConfig, this.logContext);
    }
    return mb;
  }
  
  
  /**
    * Initialize the instance
    */
  private void init() {
    this.loNotify = new LockObject();
    this.loThreadRunning = new LockObject();

    this.vecModules = new Vector();
    this.hshModules = new Hashtable();
    for (int i = 0; i < this.cnfConfig.strModules.length; i++) {
      try {
        // Load class, create instance and add to 
        // the vector holding all active modules
        Object[] objArgs = new Object[]{this.cnfConfig, this.logContext};
        // Constructor signature every module must provide
        Class cmbConstructor[] = {Class.forName("net.welvora.httpd.config.Configuration"), Class.forName("de.norvania.util.LogContext")};
        Constructor cmbC = Class.forName(this.cnfConfig.strModules[i]).getConstructor(cmbConstructor);
        Mod_Base mb = (Mod_Base)cmbC.newInstance(objArgs);
        this.vecModules.addElement(mb);
        // Two modules with the same toString() both run, but only the later one is found by name.
        this.hshModules.put(mb.toString(), mb);
      } catch (Throwable t) {
        this.logContext.write(new StringBuffer("? Error loading Module ").append(this.cnfConfig.strModules[i]).toString(), t);
        // This Error leaves the constructor before the worker thread starts; the container catches
        // it, disposes the instances already created and fails its own init.
        throw new InstantiationError();
      }
    }

    this.thrd = new Thread(this, getThreadName());
    // The constructor returns only after run() notifies, just before it waits for its first
    // connection.
    this.thrd.setPriority(Thread.NORM_PRIORITY);
    this.thrd.start();

    // No return untill run() tells us to go on
    this.loThreadRunning.lo_wait();
  }
  
  
  /**
    * Return if this instance is idle or busy handling a request
    * 
    * @return Status busy, true = this instance is currently busy
    */
  public boolean isBusy() {
    if (this.sok != null) {
      return true;
    }
    return false;
  }
  
  
  /**
    * Set socket - should be the only way someone should be
    * able to tell an instance to take action
    * 
    * @param sokIn Socket handle
    * @return Result, true=success, false=failure
    */
  public boolean kickInstance(Socket sokIn) {
    // Refuses while a previous socket is still held; the socket is set before the notify so the
    // woken worker finds it.
    if (this.sok != null) {
      return false;
    }
    this.sok = sokIn;
    this.loNotify.lo_notify();
    return true;
  }
  
  
  /**
    * Reads a request from .inputStream and processes
    * it. Returns when request is processed, not when
    * data has finished beeing transmited.
    */
  private boolean processREQ() throws Throwable {
    // Get request header from Socket

    try {
      // On keep-alive the existing buffered stream is reused; wrapping the socket again would lose
      // bytes already read ahead into the old buffer.
      if (!this.blnKeepAlive) {
        this.httpREQ.crlfisRequest = new CRLFInputStream(new BufferedInputStream(this.sok.getInputStream(), this.cnfConfig.intStreamBufferSize));
      }
    } catch (IOException e) {
      this.logContext.write("? Error getting inputstream from socket", e);
      return false;
    }
    if (!this.httpREQ.loadHeader(this.logContext)) {
      // Clearing the response's Connection value keeps run() from treating this connection as
      // keep-alive.
      this.httpRES.strConnection = "";
      this.logContext.write("D Keep-alive death");
      return false;
    }
    
    // Keep-alive requested?
    if (this.httpREQ.strConnection.equals("keep-alive") && this.cnfConfig.blnKeepAlive) {
      this.httpRES.strConnection = "keep-alive";  // Tell client to not hassle connection
    } 
    
    // Init IntermediateModuleData INI object
    this.imd.iniVHOST = this.vhConfig.getIniManager(this.httpREQ.strVHost);
    this.imd.strVHOSTS = this.vhConfig.getAllHosts();
    this.imd.init();
    
    this.logContext.write(new StringBuffer("D Processing ").append(blnKeepAlive?"keep-alive ":"new connection ").append(this.httpREQ.strAction).append(" ").append(this.httpREQ.strHost).append(this.httpREQ.strURL).append(" ").append(this.imd.strRemoteServerName).toString());

    // Reset modules ("Tell modules to get ready to process REQ/RES pair")
    int i;
    // Every module is reset before any module sees the request; an exception from one aborts the
    // request.
    for (i = 0; i < this.vecModules.size(); i++) {
      Mod_Base mod = (Mod_Base)this.vecModules.elementAt(i);
      try {        
        mod.reset();
      } catch (Throwable t) {
        throw t;
      }
    }
    
    // Go on with request processing
    for (i = 0; i < this.vecModules.size(); i++) {
      Mod_Base mod = (Mod_Base)this.vecModules.elementAt(i);
      try {        
        boolean blnDone = mod.processREQ(this.httpREQ, this.imd, this.httpRES);
        // Debug message
        if (this.cnfConfig.blnDebug) {
          this.logContext.write(new StringBuffer("M REQ ").append(new Boolean(blnDone).toString()).append(": ").append(mod.toString()).toString());
        }
        // Module handled processing?
        if (blnDone) {
          // Yes - cancel processing REQ
          break;
        }
      } catch (Throwable t) {
        throw t;
      }
    }
    
    return true;
  }
  
  
  /**
    * Reads a prepared httpRES object and tells the 
    * attached modules to write some data on .outputStream
    */
  private boolean processRES() {
    // Create buffered outputstream or clear buffered outputstream
    try {
      if (!this.blnKeepAlive) {
        // A new connection gets a new buffered stream; on keep-alive the same stream is reset,
        // discarding anything a module left in the buffer.
        this.httpRES.osResponse = new ExtendedBufferedOutputStream(this.sok.getOutputStream(), this.cnfConfig.intStreamBufferSize);
      } else {
        // keep-alive - buffer may be altered by local modules, 
        //              so clear buffer before processing RES
        ((ExtendedBufferedOutputStream)this.httpRES.osResponse).reset();
      }
    } catch (IOException e) {
      this.logContext.write("? Error getting outputstream from socket", e);
      return false;
    }
        
    // Special request?
    if (this.httpREQ.strAction.equals("TEST")) {
      try {
        this.httpRES.osResponse.write("OK\r\n".getBytes());
      } catch (IOException e) {
      }
      return true;
    }
        
    boolean blnDone = false;
    int m;
    // Same order as processREQ(); the first module returning true completes the response.
    for (m = 0; m < this.vecModules.size(); m++) {
      Mod_Base mod = (Mod_Base)this.vecModules.elementAt(m);
      blnDone = mod.processRES(this.httpREQ, this.imd, this.httpRES);
      // Debug message
      if (this.cnfConfig.blnDebug) {
        this.logContext.write(new StringBuffer("M RES ").append(new Boolean(blnDone).toString()).append(": ").append(mod.toString()).toString());
      }
      // Module handled processing?
      if (blnDone) {
        // Yes - cancel processing RES
        return true;
      }
    }
    
    // Processing not completed by any module -> send error
    this.httpRES.intStatusCode = 400;
    // Falls back to a 400 page when no module completed the response; without a module named
    // MOD_ERROR_RESPONSE a Mod_Dummy is used.
    getModByName("MOD_ERROR_RESPONSE").processRES(this.httpREQ, this.imd, this.httpRES);
    
    return false;
  }
  
  
  
  /*
      PUBLIC METHODS
  */
  /**
    * Main loop, one instance will execute this
    */
  public void run() {
    this.logContext.write("# started");

    this.blnIsRunning = true;
    
    // These objects are reused for every request of this instance
    this.httpREQ = new Http_Request();

    // Create objects for request processing - preserve them through the lifetime
    // of this object
    this.httpRES = new Http_Response();     

    // This is the main HTTP REQ/RES loop
    while (this.blnIsRunning) {
      // Keep-alive stays off unless the previous request got far enough to be logged below; imd is
      // null on the first pass.
      this.blnKeepAlive = false;
      try {
        // Write to clf_logger and statistics if we have been in a request
        // (imd is null the first time)
        if (this.imd != null && 
              this.imd.iniVHOST != null && 
              this.httpRES.osResponse != null) {

          // Get response completion time
          this.httpRES.lngRequestFinished = TimeFactory.getTime();

          // Write to common logfile
          CLF_Logger.write(this.httpREQ, this.imd, this.httpRES);

          // Add to statistics
          Mod_Statistics ms = (Mod_Statistics)this.hshModules.get("MOD_STATISTICS");
          if (ms != null) {
            ms.statAdd(this.httpREQ, this.imd, this.httpRES);
          }

          // The connection stays open only if configuration, the client's request and the response
          // all say keep-alive; otherwise the next pass closes the socket.
          this.blnKeepAlive = this.cnfConfig.blnKeepAlive;
          this.blnKeepAlive &= this.httpREQ.strConnection.equalsIgnoreCase("keep-alive");
          this.blnKeepAlive &= this.httpRES.strConnection.equalsIgnoreCase("keep-alive");

          try {
            // Buffered response bytes go out here, after logging and statistics, so the logged
            // process time excludes this flush. A failed flush forces the connection closed.
            this.httpRES.osResponse.flush();
          } catch (IOException e) {
            this.logContext.write(new StringBuffer("D Flush: ").append(e.toString()).toString());
            this.blnKeepAlive = false;
          }

          this.logContext.write(new StringBuffer("D Process time: ").append((this.httpRES.lngRequestFinished - this.httpREQ.lngRequestStarted)).append("ms ").append(this.blnKeepAlive?"(keep alive)":"(close)").toString());
        }
      } catch (Throwable t) {
        // External exceptions
        this.logContext.write("? Died in location 1", t);  
      }
      

      try {
        // Cleared so an error before a new imd is built cannot log the previous request a second
        // time.
        this.imd = null;
        
        // Receive a connection through kickInstance() if socket hasnt
        // been kept alive
        if (!blnKeepAlive) {

          // Closing here also marks the instance idle, so a new socket can only be handed over
          // after the previous one is released. The notify below releases the constructor on the
          // first pass.
          closeStreams();
                  
          // If no request pending, wait for new request
          this.logContext.write("D Waiting for incoming connection");
          // Tell the container we are ready to accept connections
          this.loThreadRunning.lo_notify();
          // Wait for kickInstance() to set this.sok and notify
          this.loNotify.lo_wait();
          
          this.logContext.write("D Got connection");
        
          // dispose() clears blnIsRunning and then notifies, so a wake-up during shutdown ends the
          // thread.
          if (!this.blnIsRunning) {
            // Instance was toldt to shutdown while waiting
            break;
          }
          // Woken without a socket: loop back and wait again.
          if (this.sok == null) {
            this.logContext.write("D Connection socked == null!");
            // sth is wrong, restart main-loop
            continue;
          }
        }
      } catch (Throwable t) {
        this.logContext.write("? Died in location 2 - must abort", t);
        break;
      }
      
      try {
        // Socket received, prepare request and response handler objects
        this.logContext.write("D init req/res");
        this.httpREQ.init();
        this.httpRES.init();

        this.lngTimeLastUsed = TimeFactory.getTime();

        // Create intermediate module data object
        this.imd = new IntermediateModuleData();
        this.imd.sok = this.sok;

        // Set timeout only for a new connection
        if (!blnKeepAlive) {
          // Keep-alive connections keep the timeout set when they were accepted.
          this.sok.setSoTimeout((int)this.cnfConfig.lngSocket_timeout);
        }
        
        this.imd.strLocalServerAddress  = this.sok.getLocalAddress().getHostAddress();
        this.imd.strRemoteServerAddress = this.sok.getInetAddress().getHostAddress();
        this.imd.intLocalServerPort = this.sok.getLocalPort();
        // A reverse lookup runs for every request and can delay it; otherwise the names are the
        // numeric addresses.
        if (this.cnfConfig.blnResolveNames) {
          this.imd.strLocalServerName = this.sok.getLocalAddress().getHostName();
          this.imd.strRemoteServerName = this.sok.getInetAddress().getHostName();
        } else {
          this.imd.strLocalServerName = this.imd.strLocalServerAddress;
          this.imd.strRemoteServerName = this.imd.strRemoteServerAddress;
        }
        
      } catch (SocketException e) {
          
        this.logContext.write("D Socket exception, init failed");
        // blnKeepAlive is reset at the loop top, so this connection is closed before the next
        // wait.
        continue;
        
      } catch (Throwable t) {
        this.logContext.write("? Died in location 3", t);
        continue;
      }
      
      try {        
        this.logContext.write("D process request");
        // REQUEST
        if (!processREQ()) {
          // A failed header read closes the connection on the next pass.
          continue;
        }
        
        // RESPONSE
        processRES();
      } catch (SocketException e) {
        this.logContext.write(new StringBuffer("D Error during request: ").append(e.toString()).toString());
      } catch (Throwable t) {
        this.logContext.write("? Error processing request/response", t);
      }
    }
    
    this.logContext.write(new StringBuffer("# ").append(getThreadName()).append(" exit").toString());
  }
  
  
  /**
    * Return the last used time of this instance
    */
  public long timeLastUsed() {
    // 0 until the first connection; dumpStatus() prints that as never used.
    return this.lngTimeLastUsed;
  }
}
