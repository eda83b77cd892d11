package Tools;

import Commons.CommonClassesLight;
import Commons.MyWriter;
import Commons.TextParser;

import java.util.ArrayList;

public class IconPathReplacer {
    public static final String DRF_ICONS="Icons/DRF/";
    public static final String MINE_ICONS="Icons/Mine/";
    public static final String ICOJOY_ICONS="Icons/Icojoy/";
    public static final String KNOBS_ICONS="Icons/Knobs/";
    public static final String SEKKYUMU_ICONS="Icons/Sekkyumu/";
    public IconPathReplacer(){
        
    }
    /**
     * old is used as a regular expression by replaceAll, and replacement as its replacement string, while
     * contains matches old literally. Null means old is absent.
     */
    private String replaceIfContains(String content,String old,String replacement){
        if(content.contains(old)){
            return content.replaceAll(old, replacement);
        }
        return null;
    }
    /**
     * Only files that contain oldText are rewritten; the others are left untouched.
     */
    public void replaceInFiles(ArrayList files,String oldText,String newText){
        String content;
        for(String f:(ArrayList<String>)files){
            content=TextParser.getTextAsString(f);
            content=replaceIfContains(content, oldText, newText);
            if(content!=null){
                System.out.println("saving file "+f);
                new MyWriter().apply(f,content,false);
            }
        }
    }
    public static void main(String args[]){
        String dir="/C/mon_prog/Tissue_Analyzer/src";
        if(CommonClassesLight.isLinux()) dir=dir.replaceAll("C:/", "/C/");
            ArrayList liste = CommonClassesLight.list_whatever_full_path(dir, true, new String[]{".form",".java"});
            new IconPathReplacer().replaceInFiles(liste,MINE_ICONS,"Icons/");
    }
}
