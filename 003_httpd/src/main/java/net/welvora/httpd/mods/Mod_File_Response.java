/*
 * Serves a static file as the HTTP response: it fills in a missing content type, answers 304 when
 * the file is no newer than If-Modified-Since, and otherwise streams the body. In resource mode
 * the content comes from the classpath with unknown length, and no range or 304 check is made.
 * From disk, calcContentRange parses a single byte range from the Range header, and sendFile_disk
 * turns it into a 200 or 206 status with a Content-Range value before streaming. Status and length
 * fields are set on the shared Http_Response before writeResponseHeader is called, so each send
 * path fills them first.
 */
package net.welvora.httpd.mods;

import de.norvania.io.PartialInputStream;
import de.norvania.util.HelperPath;
import de.norvania.util.LogContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

public class Mod_File_Response extends Mod_Base {

    /**
     * Holds the result of range parsing; the defaults describe the whole file, and blnHasRange
     * becomes true only when one valid range is found.
     */
    class ContentRange {
        boolean blnHasRange;
        long lngLwbRange;
        long lngUpbRange;
        long lngContentLength;
        long lngCompleteLength;
    }

    public Mod_File_Response(Configuration cnfConfig, LogContext logContext) {
        super(cnfConfig,logContext);
    }

    protected ContentRange calcContentRange(File flToSend, Http_Request req, IntermediateModuleData imd) {
        ContentRange cr = new ContentRange();
        cr.blnHasRange = false;
        cr.lngLwbRange = 0;
        // For an empty file this upper bound is -1, so the content length still comes out as 0.
        cr.lngUpbRange = flToSend.length()-1;
        cr.lngContentLength = flToSend.length();
        cr.lngCompleteLength = flToSend.length();
        
        //allow partial ranges => no? => cancel    
    if(!imd.iniVHOST.getPropertyBoolean(super.MOD_NAME,"allow_partial_content",true)) return cr;
        // no Range header
    if (req.strRange.length() == 0) return cr;   
        
       
        // needs to start with bytes
    if (!req.strRange.startsWith("bytes")) return cr;   
    
    // The "bytes" prefix is only checked with startsWith, so any text between it and the first "="
    // is ignored.
    int pp = req.strRange.indexOf("=");
        // needs to have a =
    if (pp == -1) return cr; 
        
    String strRange = req.strRange.substring(pp+1).trim();
    if (strRange.length() == 0) return cr;  
        
    // A list of ranges falls back to sending the whole file with status 200.
    if (strRange.indexOf(",")!=-1) return cr;//multiple ranges are not supported
        // need to have '-'
    pp = strRange.indexOf("-");
       
    if (pp == -1) return cr;  
    String strFrom = strRange.substring(0,pp).trim();
    String strTo = strRange.substring(pp+1).trim();
    long lngFrom = -1;
    long lngTo = -1;
        // check if 'from' and 'to' are numbers
    try {
        if (strFrom.length() == 0) {
            // suffix range => the last N bytes
            lngTo = flToSend.length()-1;
            // For a 1000-byte file, "-300" gives 700..999; a suffix longer than the file is
            // clamped to start at byte 0.
            lngFrom = Math.max(0, flToSend.length() - Long.parseLong(strTo));
        } else {
            // For a 1000-byte file, "500-" gives 500..999.
            lngFrom = Long.parseLong(strFrom);
            // open end => up to the last byte
            lngTo = strTo.length() == 0 ? flToSend.length()-1 : Long.parseLong(strTo);
        }
    } catch(NumberFormatException nfe) {
        // A malformed number leaves cr at the full-file default, so the client gets the whole body
        // rather than an error.
        return cr;
    }
        // check Range
    if (lngFrom > lngTo) return cr;
    // An end past the last byte rejects the range instead of clamping it, so "0-5000" on a
    // 1000-byte file sends all 1000 bytes with 200.
    if (lngTo > flToSend.length()-1) return cr;
        // write calculated values
    cr.blnHasRange = true;
    cr.lngLwbRange = lngFrom;
    cr.lngUpbRange = lngTo;
    // The bounds are inclusive, so 500..999 gives a length of 500.
    cr.lngContentLength = cr.lngUpbRange - cr.lngLwbRange + 1;

    return cr;
    }
    
    public boolean processREQ(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
    return false; //request phase is not handled here
    }    
    
    public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
    
        // no mime type?
    if (httpRES.strContentType.length() == 0) {
        httpRES.strContentType = Helper.getMimeType(imd.iniVHOST, imd.strFileToServe);
    }
        // readfile and write them
    try {
            // send file from resource
        if(Configuration.mode_nofile()) return sendFile_ressource(imd.strFileToServe, httpREQ, imd, httpRES);  
           
            // load flToSend from disk
        File fl = new File(imd.strFileToServe);
            // Etag/304
        httpRES.lngLastModified = fl.lastModified() / 1000 * 1000; //truncate to seconds
        // The modification time is truncated to whole seconds first, so a file changed within the
        // same second as the client's date still counts as not modified.
        if(sendNotModified(httpREQ, imd, httpRES)) {
           return true; //we are done.        
        }
            // send file from disk
        return sendFile_disk(fl, httpREQ, imd, httpRES);
    } catch (IOException ex) {
        //just abort the request without logging
    } catch (Throwable thr) {
        // I/O failures are dropped silently above while other failures are logged; both paths
        // still return true.
        logContext.write(thr);
    }
    return true;
    }



    protected boolean sendFile_disk(File fl, Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) throws IOException {
    
    ContentRange cr = calcContentRange(fl, httpREQ, imd);
    if(!cr.blnHasRange) {
        httpRES.intStatusCode = 200;
        httpRES.strStatusCode = "OK";
        httpRES.lngContentLength = cr.lngContentLength;
    } else {
        httpRES.intStatusCode = 206;
        httpRES.strStatusCode = "Partial content";
        httpRES.lngContentLength = cr.lngContentLength;
        // For range 500..999 of a 1000-byte file this yields "bytes 500-999/1000".
        httpRES.strContentRange = new StringBuffer("bytes ").append(cr.lngLwbRange).append("-").append(cr.lngUpbRange).append("/").append(cr.lngCompleteLength).toString();
    }
        // send header
    writeResponseHeader(httpREQ,imd,httpRES);

        
        // periodic flush interval
    long lngFlush = imd.iniVHOST.getPropertyInt(super.MOD_NAME, "flush_data", 8192);
    // A flush happens once the transferred count exceeds the threshold, which then moves up by one
    // interval. With 8192 and 4096-byte reads from a count of 0, flushes come after 12288, 20480,
    // and so on. A value of 0 or less disables flushing.
    long lngNextFlush = lngFlush;

    byte[] buffer = new byte[cnfConfig.intStreamBufferSize];

    PartialInputStream pis = null;
    try {
            
            // In the no-range case the bounds passed here are 0 and length-1, which span the whole
            // file.
            pis = new PartialInputStream(new FileInputStream(fl), cr.lngLwbRange, cr.lngUpbRange);
            int i = 0;
            while ((i = pis.read(buffer)) != -1) {
                httpRES.osResponse.write(buffer, 0, i); //send data
                httpRES.lngTransferredBytes += i; //update statistics

                if (lngFlush > 0) {
                    if (httpRES.lngTransferredBytes > lngNextFlush) {
                        httpRES.osResponse.flush();
                        lngNextFlush += lngFlush;

                    }
                }
            }
            return true;
    } catch(IOException ex) {
        // The header is already written here, so a failure can only cut the body short; false
        // reports that.
        return false;
    } finally {
       Helper.close(pis);
    }
    }    
    

    protected boolean sendFile_ressource(String strRessource, Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) throws IOException {
        httpRES.intStatusCode = 200;
        httpRES.strStatusCode = "OK";
        httpRES.lngContentLength = -1;     //unknown length
        
        // send file header
    writeResponseHeader(httpREQ,imd,httpRES);
    
    byte[] buffer = new byte[cnfConfig.intStreamBufferSize];
    
    InputStream is = null;
    try {
        is = this.getClass().getResourceAsStream(HelperPath.buildRessourcePath(strRessource));
            //send buffer to browser
        int i = 0;
        while ((i = is.read(buffer)) != -1) {
            httpRES.osResponse.write(buffer, 0, i); //send data
            httpRES.lngTransferredBytes += i; //update statistics
        }
        return true;
    } catch(IOException ex) {
        return false;
    } finally {
       Helper.close(is);
    }
    }
    
    protected boolean sendNotModified(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {
    if (httpREQ.lngIfModifiedSince == -1) return false; //browser didnt send a 'If-modified-since'

    // The content type and Last-Modified are cleared and the connection is marked to close before
    // this header is written.
    if (httpRES.lngLastModified <= httpREQ.lngIfModifiedSince) {
        httpRES.intStatusCode = 304;
        httpRES.strStatusCode = "Not modified";
        httpRES.strConnection = "close";
        httpRES.lngContentLength = -1;
            // discard
        httpRES.strContentType = "";
        httpRES.lngLastModified = -1;
        // sending a complete response header
        writeResponseHeader(httpREQ,imd,httpRES);

        // Returning true tells the caller that the response is complete and no body follows.
        return true;
    } 
    return false;
    }    
}
