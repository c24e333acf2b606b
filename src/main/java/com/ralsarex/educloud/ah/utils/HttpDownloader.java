/*
 * Fetches HTTP resources, either as one text string or saved to a file through FileUtils. Both
 * paths open an HttpURLConnection for the given URL string. Each call overwrites the shared url
 * field, and failures are printed and turned into null or -1.
 */
package com.ralsarex.educloud.ah.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
    /**
     * Overwritten by each download or getInputStreamFromURL call; only the latest URL is kept.
     */
    private URL url = null;  
    /** 
     * 根据URL下载文件，前提是这个文件当中的内容是文本，函数的返回值就是文件当中的内容 
     */  
    public String download(String urlStr) {  
        // Reads with the platform default charset. Errors are printed and return null.
        StringBuffer sb = new StringBuffer();  
        // Reads in 1024-char chunks: a 2500-char body takes reads of 1024, 1024 and 452 before
        // read returns -1.
        char[] chars = new char[1024];
        int len;
        BufferedReader buffer =null;  
        try {  
            //创建URL
            url = new URL(urlStr);  
            //创建URL连接
            HttpURLConnection urlConn =(HttpURLConnection) url.openConnection();  
            //获取URL连接的输入流
            buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));  
            while((len=buffer.read(chars))!=-1){  
                sb.append(chars, 0, len);  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
            return null;
        }finally{  
            // The reader is null when the URL or connection failed before it was made, so only an
            // opened reader is closed.
            if (buffer != null) {
                try {  
                    //close buffer
                    buffer.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }
        }  
        return sb.toString();  
    }  
      
    /**
     * Returns 1 if the target already exists (nothing is fetched), 0 after a successful write, and
     * -1 on failure.
     */
    public int downFile(String urlStr,String path,String fileName){  
        InputStream inputStream =null;  
        File resultFile =null;  
        try {  
        	// path and fileName are joined as plain strings, so path needs its trailing separator:
        	// "/sd/a/" with "b.txt" gives "/sd/a/b.txt".
        	File file = new File(path + fileName);
        	if (FileUtils.doesExisted(file)) {
        		return 1;
        	} else {
	            inputStream = getInputStreamFromURL(urlStr);  
	              
	            resultFile =FileUtils.write2SDFromInput(path, fileName, inputStream);  
	              
	            if(resultFile ==null){  
	                return -1;  
	            }
        	}
        } catch (Exception e) {  
            e.printStackTrace();  
            return -1;  
        }finally{  
            // The stream is closed here on both the success and the failure paths, since FileUtils
            // only receives it.
            if (inputStream != null) {
                try {  
                    inputStream.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }
        }  
        return 0;  
    }
      
    /** 
     * 根据URL得到输入流 
     */  
    public InputStream getInputStreamFromURL(String urlStr){  
        InputStream inputStream =null;  
        try {  
            url = new URL(urlStr);  
            HttpURLConnection urlConn =(HttpURLConnection) url.openConnection();  
            inputStream = urlConn.getInputStream();  
        } catch (MalformedURLException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }       
        return inputStream;  
    }  
      
}
