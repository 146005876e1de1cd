/*
 * Loads resources. Images are cached by path in a static table, so each path is decoded once until
 * evictImage removes it. Text resources are read whole into an array of lines.
 */
package elrerel;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceUtil {
	private static Hashtable imageCache=new Hashtable();
	
	public static void evictImage(String s){
		imageCache.remove(s);
	}

	public static Image loadImage(String s) {
		if (!imageCache.containsKey(s)) {
			try{
				// On an IOException nothing is stored, so null is returned and the next call tries
				// to load again.
				imageCache.put(s, Image.createImage(s));
			}catch(IOException e){}
		}
		return (Image)imageCache.get(s);
	}

//	readLines 方法读取资源文件的所有行
	public static String[] readLines(String filePath, String encoding) {
		// Any exception returns the empty array, and lines read before the failure are dropped;
		// the reader is closed in every case.
		String[] lines = new String[0];
		LineReader lr = null;
		try{
			lr = new LineReader("".getClass().getResourceAsStream(filePath), encoding);
			Vector sv = new Vector();
			String str = null;

			while ((str = lr.readLine()) != null) {
				sv.addElement(str);
			}
			lines = new String[sv.size()];
			sv.copyInto(lines);
			return lines;
		}
		catch(Exception e){ ;}
		finally{
			try{
				if (lr != null)
					lr.close();
			}catch(IOException e){}
		}

		return lines;
	}

}
