/*
 * Wraps a servlet response so that the body is gzip-compressed, counts the compressed bytes sent,
 * and reports the count to RequestContext when finished.
 */
package com.nortezo.remote.http;

import com.nortezo.RequestContext;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * 以gzip压缩写出的应答，客户端以 GZIPInputStream 读取
 */
public class CompressionResponse {
  private HttpServletResponse response;
  private GZIPOutputStream gzipStream;
  private long size;

  public CompressionResponse(HttpServletResponse response) {
    this.response = response;
  }

  public OutputStream getOutputStream() throws IOException {
    if (gzipStream == null) {
      // The counting stream sits under the gzip stream, so size is the compressed byte count. The
      // stream is created once and returned again on later calls.
      gzipStream = new GZIPOutputStream(new FilterOutputStream(response.getOutputStream()) {
        public void write(int b) throws IOException {
          out.write(b);
          size++;
        }

        public void write(byte[] b, int off, int len) throws IOException {
          out.write(b, off, len);
          size += len;
        }
      });
    }
    return gzipStream;
  }

  /**
   * 结束压缩流，并在 RequestContext 中记录写出的字节数
   */
  public void finishResponse() throws IOException {
    if (gzipStream != null) {
      // Closing writes the gzip trailer before size is read, so the trailer is counted; if no
      // stream was ever opened, size 0 is recorded.
      gzipStream.close();
    }
    RequestContext.getCurrentRequest().setContentSize(size);
  }
}
