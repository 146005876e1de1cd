/*
 * Adds to InputStreamReader a line reader that splits only at a carriage return followed by a line
 * feed. Lone line feeds and lone carriage returns stay inside the line.
 */
package elrerel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class LineReader extends InputStreamReader {
    public LineReader(InputStream in) {
        super(in);
    }
    
    public LineReader(InputStream in, String enc) throws UnsupportedEncodingException {
        super(in, enc);
    }    
    
    // Reads up to a CRLF pair; returns null when the stream is exhausted and nothing was read.
    public final String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            int c;
            if ((c = read()) >= 0) {
                if (c == '\r') {
                    // Consumes a run of carriage returns and keeps all but the last, e.g.
                    // "a\r\r\nb" yields "a\r" and then "b".
                    while ((c = read()) == '\r')
                        sb.append('\r');
                    if (c == '\n')
                        break;
                    else
                        sb.append('\r');
                    // A carriage return at end of stream is kept and ends the line.
                    if (c < 0)
                        break;
                }
                sb.append((char)c);
            } else  {
                if (sb.length() < 1) return null;
                break;
            }
        } 
        return sb.toString();
    }

}
