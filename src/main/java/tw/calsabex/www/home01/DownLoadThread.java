/*
 * Downloads a URL into a file under the external storage root. downFile first removes any file
 * already at the target, then opens an HTTP stream through getInputStreamFromUrl and hands it to
 * the inner FileUtils, which creates the directory and file under SDPATH and copies the stream in
 * 4 KB chunks. The result comes back as an int code, and exceptions are printed rather than
 * thrown.
 */
package tw.calsabex.www.home01;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownLoadThread{
    private URL url=null;

    /**
     * Returns 0 when the file was written, 1 when an existing file at the target could not be
     * deleted, and -1 on any download or write failure. path and fileName are joined with no
     * separator, so path must carry its own trailing slash to name a file inside that directory.
     */
    public int downFile(String urlStr, String path, String fileName){
        InputStream inputStream = null;
        try{
            FileUtils fileUtils=new FileUtils();
            if (fileUtils.isFileExist(path + fileName)) {
                if (!fileUtils.isFileExistDelete(path + fileName)) {
                    return 1;
                }
            }
            inputStream=getInputStreamFromUrl(urlStr);
            // write2SDFromInput catches its own exceptions and reports failure as null, so a null
            // result is mapped to -1 here.
            File resultFile=fileUtils.write2SDFromInput(path, fileName, inputStream);
            if(resultFile==null)
                return -1;
        } catch (Exception e){
            e.printStackTrace();
            return -1;
        } finally{
            // The stream is closed on every exit, including the early return of 1. Any exception
            // here is only printed and does not change the returned code.
            try{
                inputStream.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Opens a connection with default settings and returns its body stream, which the caller must
     * close.
     */
    public InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException{
        url=new URL(urlStr);
        HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
        return urlConn.getInputStream();
    }

    /**
     * This is an inner, non-static class, so each instance needs an enclosing DownLoadThread. All
     * names it takes are relative to SDPATH.
     */
    public class FileUtils{
        private String SDPATH;
        {
            SDPATH = Environment.getExternalStorageDirectory() + "/";
        }
        public String getSDPATH(){
            return SDPATH;
        }

        public File creatSDFile(String fileName) throws IOException{
            File file=new File(SDPATH + fileName);
            file.createNewFile();
            return file;
        }

        public File creatSDDir(String dirName){
            File dir=new File(SDPATH + dirName);
            // mkdir creates only the last path element and its result is ignored. An existing
            // directory is therefore fine, but a missing parent shows up later as an IOException
            // from creatSDFile.
            dir.mkdir();
            return dir;
        }

        public boolean isFileExist(String fileName){
            File file=new File(SDPATH + fileName);
            return file.exists();
        }

        public boolean isFileExistDelete(String fileName){
            File file=new File(SDPATH + fileName);
            return file.delete();
        }

        public File write2SDFromInput(String path, String fileName, InputStream input){
            File file=null;
            OutputStream output=null;
            try{
                creatSDDir(path);
                file=creatSDFile(path + fileName);
                output=new FileOutputStream(file);
                byte[] buffer=new byte[4 * 1024];
                int len;
                // read returns -1 only at end of stream. Each write copies exactly len bytes, so a
                // short final read, e.g. 1500 of 4096 bytes, carries no stale buffer data.
                while((len=input.read(buffer))!=-1){
                    output.write(buffer, 0, len);
                }
                output.flush();
            } catch(Exception e){
                e.printStackTrace();
                file=null;
            } finally{
                try{
                    output.close();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            return file;
        }
    }
}
