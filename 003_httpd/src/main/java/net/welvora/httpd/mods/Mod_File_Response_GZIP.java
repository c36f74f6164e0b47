package net.welvora.httpd.mods;

import de.norvania.cache.GZipFileContentProducer;
import de.norvania.cache.PrecomputedFileContentCache;
import de.norvania.io.DumbByteArrayOutputStream;
import de.norvania.util.LogContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import net.welvora.httpd.config.Configuration;
import net.welvora.httpd.request.Http_Request;
import net.welvora.httpd.response.Http_Response;
import net.welvora.httpd.util.Helper;

public class Mod_File_Response_GZIP extends Mod_File_Response {
    
    PrecomputedFileContentCache pcc = null;
    
    public Mod_File_Response_GZIP(Configuration cnfConfig, LogContext logContext) {
        super(cnfConfig, logContext);

    pcc = new PrecomputedFileContentCache(logContext, 
                        cnfConfig.intStreamBufferSize,
                        cnfConfig.blnDebug);
    }
    
    public boolean processRES(Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) {


        // Returns false without writing, leaving the response to another handler.
        if(Configuration.mode_nofile()) return false; //no gzip needed
        
        // no mime type?
    if (httpRES.strContentType.length() == 0) {
        httpRES.strContentType = Helper.getMimeType(imd.iniVHOST, imd.strFileToServe);
    }

    // load flToSend from disk
    File fl = new File(imd.strFileToServe);
    // Etag/304
    httpRES.lngLastModified = fl.lastModified() / 1000 * 1000; //truncate to seconds
    // This runs before any gzip work so that unchanged files are never compressed.
    if (super.sendNotModified(httpREQ, imd, httpRES)) {
        return true; //we are done.        
    }
    // 1. check request header if we should do gzip

    boolean blnUseGZIP = false;
        for (int i = 0; i < httpREQ.qrAccept_Encoding.length; i++) {
            String strToken = httpREQ.qrAccept_Encoding[i].strToken;
            // Substring match: any token containing "gzip", such as "x-gzip", enables compression.
            if (strToken.indexOf("gzip") != -1) {
                blnUseGZIP = true;
                break;
            }
        }

        if(!blnUseGZIP) return false; //client does not accept gzip
    // 2. check size limits for compression in memory or on disk
    int intCMPSZ_min = imd.iniVHOST.getPropertyInt(super.MOD_NAME, "minimum_size", 1024);
        int intCMPSZ_mem = imd.iniVHOST.getPropertyInt(super.MOD_NAME, "maximum_mem_size", 5000);
        int intCMPSZ_disk = imd.iniVHOST.getPropertyInt(super.MOD_NAME, "maximum_disk_size", 100000);
    long lngFileSize = fl.length();
        // Sizes are in bytes. Files under minimum_size (1024) or over maximum_disk_size (100000)
        // return false with nothing written.
        if(lngFileSize < intCMPSZ_min) return false;  //too small
        if(lngFileSize > intCMPSZ_disk) return false; //too big 
    // 3. check if we accept the mime type
        //check file mime-type
        boolean blnFoundMime = false;
        String[] strMime = imd.iniVHOST.getPropertiesString(super.MOD_NAME, "compress", new String[0]);
        for (int i = 0; i < strMime.length; i++) {
            // Exact string equality, so a content type with parameters matches only if configured
            // with the same parameters.
            if (strMime[i].equals(httpRES.strContentType)) {
                blnFoundMime = true;
                break;
            }
        }
        
        if (!blnFoundMime) return false; //mime type is not configured for compression
    FileInputStream fis = null;
    try {
                // check 304 again
            httpRES.lngLastModified = fl.lastModified() / 1000 * 1000; //truncate to seconds
            if (super.sendNotModified(httpREQ, imd, httpRES)) {
                return true; //we are done.        
            }

        // Files strictly below maximum_mem_size (5000) are compressed in memory on every request.
        // Larger files, up to 100000, go through the precomputed cache file.
        if(lngFileSize < intCMPSZ_mem) {
                // compress in memory
            return sendFile_mem(fl, httpREQ, imd, httpRES);
        } else {
            // compress via disk cache
            return sendFile_disk(fl, httpREQ, imd, httpRES);
        }
    } catch (IOException ioEx) {
    } catch(Throwable thr) {
        logContext.write(thr);
    } finally {
        Helper.close(fis);
    }
    return true;
    }

    protected boolean sendFile_disk(File flLocal, Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) throws IOException {
                // check gzip cache
            if(cnfConfig.blnDebug) logContext.write(new StringBuffer().append("D Sending GZIP/DSK ").append(flLocal.getPath()).toString());
            
            File flCache = Helper.getCacheFile(imd);
            InputStream is = pcc.getContent(flLocal, flCache, new GZipFileContentProducer());
            
            // No header has been written yet, so returning false leaves the response untouched.
            if(is == null) return false;
            
                // transfer data
                //no gzip needs to be done anymore -> file is read from disk (from cache)
            httpRES.intStatusCode = 200;
            httpRES.strStatusCode = "OK";
            httpRES.strContentEncoding = "gzip";
            httpRES.strVary = "*";
            // The compressed length comes from the cache, not from the source file size.
            httpRES.lngContentLength = pcc.getContentLength();
            try {
            writeResponseHeader(httpREQ, imd, httpRES);
            int i = 0;
            byte[] buffer = new byte[8192];
            while ((i = is.read(buffer)) != -1) {
                httpRES.osResponse.write(buffer, 0, i); //send data
                httpRES.lngTransferredBytes += i; //update statistics
            }
            } finally {
            Helper.close(is);
            }
            return true;
    }
    protected boolean sendFile_mem(File fl, Http_Request httpREQ, IntermediateModuleData imd, Http_Response httpRES) throws IOException {
       //send buffer to memory and gzip it there directly    
            if(cnfConfig.blnDebug) logContext.write(new StringBuffer().append("D Sending GZIP/MEM ").append(fl.getPath()).toString());
            
            byte[] buffer = new byte[cnfConfig.intStreamBufferSize];
    
    //create memory object
    DumbByteArrayOutputStream dbaos = new DumbByteArrayOutputStream((int)fl.length());
    
    GZIPOutputStream gzos = new GZIPOutputStream(dbaos);

            //send buffer to GZIP 
    FileInputStream fis = null;
    try {
        fis = new FileInputStream(fl);
            int i = 0;
            while ((i = fis.read(buffer)) != -1) {
                gzos.write(buffer, 0, i); //send data
            }
            gzos.flush();
            // close writes the gzip trailer. Reading the size or bytes before it would give a
            // truncated stream.
            gzos.close();
    } catch(IOException ioEx) {
    // A read failure returns before any header is written, so nothing has been sent.
    return false;
    } finally {
        Helper.close(fis);
    }
            // data is compressed in memory now
    httpRES.intStatusCode = 200;
        httpRES.strStatusCode = "OK";
        httpRES.strContentEncoding = "gzip";
        httpRES.strVary = "*";
        // The body is fully compressed before the header, so Content-Length is exact.
        httpRES.lngContentLength = dbaos.size();
        
            // send header
        writeResponseHeader(httpREQ, imd, httpRES);
        httpRES.osResponse.write(dbaos.toByteArray(), 0, dbaos.size());
        httpRES.lngTransferredBytes += dbaos.size(); //update statistics
        dbaos = null;
    return true;
    }
}
