/*
 * Small helpers for line-based text files: append a line, extend the last line with a
 * tab-separated field, read all lines, and turn Properties into key-tab-value lines. Failures
 * other than caught IOExceptions are turned into stack-trace text and sent to fireError from
 * GenericFunctionTools. Each method then returns a fallback value instead of throwing.
 */
package Tools;

import Commons.GenericFunctionTools;
import Commons.MyWriter;
import Commons.TextParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;

public class TextFileHelper extends GenericFunctionTools{
    public TextFileHelper(){
        
    }
    public boolean appendLine(File f,String s){
        try{
        try{
            // Append mode adds to the end, and FileWriter creates the file when it does not exist,
            // even if nothing is then written.
            FileWriter fw = new FileWriter(f.toString(),true);
            BufferedWriter writer = new BufferedWriter(fw);
            // An empty s writes nothing; any other s becomes one newline-terminated line.
            if(!s.equals(""))writer.write(s+"\n");
            writer.flush();
            writer.close();
            fw.close();
            
        }catch(IOException ioe){
            // IOExceptions are only printed and the method still returns true; false comes only
            // from other exceptions, such as a null argument.
            System.out.println("erreur : "+ioe);
        }
        return true;
        }
        catch(Exception e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);//print error string to StringWriter
            String sStackTrace = sw.toString(); // stack trace as a string
            pw.close();
            fireError("\nError:\n"+sStackTrace);
            return false;
        }
    }
    public boolean appendToLastLine(File f,String s){
        try{
        TextParser tp = new TextParser();
        ArrayList lines = tp.OnlyGetText(f.toString());
        // Returns false for an empty file or a last line not starting with Jbutton, and the file
        // is left as it is.
        if(lines.isEmpty())return false;
        String last_line = (String) lines.get(lines.size()-1);
        if(!last_line.startsWith("Jbutton"))return false;
        // Example: last line "Jbutton x" with s "y" becomes "Jbutton x", a tab, then "y".
        lines.set(lines.size()-1,last_line+"\t"+s);
        MyWriter writer = new MyWriter();
        // The whole line list is written back, replacing the file's content through MyWriter.
        writer.apply(f.toString(), lines);
        } catch(Exception e){StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);//print error string to StringWriter
            String sStackTrace = sw.toString(); // stack trace as a string
            pw.close();
            fireError("\nError:\n"+sStackTrace);
            return false;
        }
        return true;
    }
        private ArrayList readLines(String file){
            return readLines(new File(file));
        }
    
    public ArrayList propertiesToLines(Properties p){
       ArrayList<String> lines = new ArrayList();
    try {
        // stringPropertyNames also takes keys from the defaults and skips non-String entries; its
        // set order is unspecified, so line order can vary.
        ArrayList<String> keys = new ArrayList<String>(p.stringPropertyNames());
        for(int i=0;i<keys.size();i++){
            String key = keys.get(i);
            String value = p.getProperty(key);
            lines.add(key+"\t"+value);
        }
           
        
    }catch(Exception e){StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);//print error string to StringWriter
            String sStackTrace = sw.toString(); // stack trace as a string
            pw.close();
            fireError("\nError:\n"+sStackTrace);
        }
        return lines;
    }
    
    
    public  ArrayList readLines(File f){
    ArrayList<String> content = new ArrayList<String>();
    try{
    try{
            FileReader fr = new FileReader(f.toString());
            BufferedReader bfr=new BufferedReader(fr);
            String l=null;
            // readLine strips line terminators, so each entry holds only a line's text.
            while((l=bfr.readLine()) != null){
                content.add(l);

	    }
		bfr.close();
                fr.close();
    	    }catch(IOException ioe){
	    // On an IOException the lines read so far are returned, possibly none for a missing file.
	    System.out.println("erreur : "+ioe);
            }
        }
        catch(Exception e){StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);//print error string to StringWriter
            String sStackTrace = sw.toString(); // stack trace as a string
            pw.close();
            fireError("\nError:\n"+sStackTrace);
        }
    return content;
        }
    public static void main(String args[]){
        System.out.println(new TextFileHelper().appendToLastLine(new File("/E/test_macro.txt"),"0221225022.txt"));
    }

}
