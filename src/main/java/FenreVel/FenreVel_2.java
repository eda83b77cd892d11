/*
 * Runs environment checks and then starts the Tissue Analyzer GUI inside ImageJ/Fiji. run first
 * calls checkInstallation, which tests the Java version string and whether a Batik SVG class can
 * be loaded. Only when one of these fails does it write setup guidance to both standard error and
 * the ImageJ log. run then constructs a TissueAnalyzer and passes the plugin argument on. A
 * NoSuchMethodError thrown from that launch is caught and turned into a long help message on
 * standard output and standard error, followed by a stack trace.
 */
package FenreVel;

import GUIs.TissueAnalyzer;

import ij.IJ;
import ij.plugin.PlugIn;

public class FenreVel_2 implements PlugIn
{

    public void run(String arg)
    {
	// The check only logs and never stops the launch below, so the GUI is started even when Java
	// or Batik is reported missing.
	checkInstallation();
	try
	{
	    // Only NoSuchMethodError is caught here; any other exception or error from the GUI
	    // propagates to the caller.
	    new TissueAnalyzer().run(arg);
	}catch (NoSuchMethodError e)
	{
	    // The same text is printed to standard output here and again to standard error below.
	    System.out.println
	    (
		"\nIf you can read this message, this means you are running Tissue Analyzer from an old FIJI\n"
		+ "TA won't run on this system, in order to solve the issue:\n"
		+ "-close FIJI\n"
		+ "-enter the FIJI.app folder and rename the 'java' folder to 'java_old'\n"
		+ "-try to restart FIJI\n"
		+ "-If FIJI restarts then launching TA may very likely work (if so no further action is required)\n"
		+ "-If Tissue Analyzer does not restart then close FIJI and do one of the three following actions:\n"
		+ "\t-1/Intstall a recent version of the java JDK (version 8 or superior) from http://www.oracle.com/technetwork/java/javase/downloads/index.html/\n"
		+ "\t-2/Or download and install the latest version of FIJI for your system and configure the TA update site again (TA will then work, but you will have to reinstall all your other plugins)\n"
		+ "\t-3/Or download the latest version of FIJI, browse the new FIJI.app folder, copy the 'java' folder from the new FIJI.app to the old FIJI.app install, like this you will keep all your plugins\n"
		+ "-If all the operations above failed then rename back the 'java_old' folder to 'java' to (at least) restore your FIJI\n"
	    );
	    
	    System.err.println
	    (
		"\nIf you can read this message, this means you are running Tissue Analyzer from an old FIJI\n"
		+ "TA won't run on this system, in order to solve the issue:\n"
		+ "-close FIJI\n"
		+ "-enter the FIJI.app folder and rename the 'java' folder to 'java_old'\n"
		+ "-try to restart FIJI\n"
		+ "-If FIJI restarts then launching TA may very likely work (if so no further action is required)\n"
		+ "-If Tissue Analyzer does not restart then close FIJI and do one of the three following actions:\n"
		+ "\t-1/Intstall a recent version of the java JDK (version 8 or superior) from http://www.oracle.com/technetwork/java/javase/downloads/index.html/\n"
		+ "\t-2/Or download and install the latest version of FIJI for your system and configure the TA update site again (TA will then work, but you will have to reinstall all your other plugins)\n"
		+ "\t-3/Or download the latest version of FIJI, browse the new FIJI.app folder, copy the 'java' folder from the new FIJI.app to the old FIJI.app install, like this you will keep all your plugins\n"
		+ "-If all the operations above failed then rename back the 'java_old' folder to 'java' to (at least) restore your FIJI\n"
	    );
	    // The stack trace goes to standard error and names the method that could not be found.
	    e.printStackTrace();
	}
    }

    /*
checkInstallation: checks that java and batik are available and otherwise logs suggestions to make TA work
*/
    private void checkInstallation()
    {
	//test java 1.8
	int java_ok=0;
	// This is a lexicographic String comparison, not a numeric one. "1.8.0_201" starts with "1.8"
	// and is longer, so it passes. "1.6.0_45" differs at '6' < '8' and fails. "11.0.2" differs at
	// the second character, '1' > '.', and passes.
	if (System.getProperty("java.version").compareTo("1.8")>=0) java_ok=1;
	
	//test batik 1.9
	int batik_ok=0;
	try 
	{
	    // Loading this class by name only tests that it is on the classpath; a
	    // ClassNotFoundException is swallowed and leaves batik_ok at 0.
	    Class.forName("org.apache.batik.anim.dom.SVGDOMImplementation");
	    batik_ok=1;
	}
	catch (Exception e) {
	}
	// Nothing at all is logged when both checks pass.
	if (batik_ok==1 && java_ok==1) return;
	System.err.println("------------------system infos------------------");
	IJ.log("------------------system infos------------------");
	// Each message goes to standard error and then to the ImageJ log. No line is printed here for
	// a Java that is too old; that case is handled by the java_ok==0 branch below.
	if (java_ok==1) {System.err.println("You are using java 1.8 or >");IJ.log("You are using java 1.8 or >");}
	if (batik_ok==0) {System.err.println("Batik 1.9 was not found on your system!");IJ.log("Batik 1.9 was not found on your system!");}
	if (batik_ok==1) {System.err.println("You are using batik 1.9 or >");IJ.log("You are using batik 1.9 or >");}
	System.err.println("------------------------------------------------");
	IJ.log("------------------------------------------------");
	System.err.println("If you can read this message Tissue Analyzer will not work\n"
		+ "properly on your system unless you follow indications below:\n");
	IJ.log("If you can read this message Tissue Analyzer will not work\n"
		+ "properly on your system unless you follow indications below:\n");
	// These update-site steps are printed only when Java passes but Batik is missing.
	String updateSteps="-Open the 'help' menu in FIJI\n"
		+ "-Press 'Update...'\n"
		+ "-Press 'Manage update sites'\n"
		+ "-Scroll down and TICK 'Java-8'\n"
		+ "-Scroll down and UNTICK 'Fiji-Legacy' (if ticked)\n"
		+ "-Press 'Close'\n"
		+ "-Press 'Apply changes'\n"
		+ "-Close FIJI\n"
		+ "-Restart FIJI\n"
		+ "-Congratulations you are done !";
	String copyAdvice="Please copy these guidelines in a text editor to keep them with you even after if this software is closed";
	// Any call reaching this point has at least one failed check. If java_ok is 1, then batik_ok
	// must be 0, so this branch runs and returns early, skipping the closing report line.
	if (java_ok==1 && batik_ok==0)
	{
	    System.err.println("Solution:\n");
	    IJ.log("Solution:\n");
	    System.err.println(updateSteps);
	    IJ.log(updateSteps);
	    return;
	}
	else
	{
	    // The else branch is only entered with java_ok at 0, since java_ok 1 here implies the
	    // branch above, so the check below always holds.
	    String oldJavaInfo="You are running java 1.6 (most likely an old FIJI) install.";
	    String prosAndCons="\nPROS: you will have an up to date FIJI with up to date plugins\n"
		    + "CONS: you will have to reinstall your plugins and FIJI update sites";
	    
	    String startStep="-Start the freshly installed FIJI";
	    String downloadStep="-Download and install the latest FIJI from https://fiji.sc/ (or just type 'fiji.sc' in your favorite web browser.)";
	    String updateSiteSteps="-Open the 'Help' menu in FIJI\n"
		    + "-Press 'Update...'\n"
		    + "-Press 'Manage update sites'\n"
		    + "-Scroll down and TICK 'Tissue Analyzer' (if not ticked)\n"
		    + "-Please also make sure that 'Java-8' is enabled (this should already be the case)\n"
		    + "-Press 'Close'\n"
		    + "-Press 'Apply changes'\n"
		    + "-Close FIJI\n"
		    + "-Restart FIJI\n";
    
	    if (java_ok==0)
	    {
		System.err.println("Best solution (but please read PROS and CONS...):");
		IJ.log("Best solution (but please read PROS and CONS...):");
		
		System.err.println(oldJavaInfo);
		IJ.log(oldJavaInfo);
		
		System.err.println(downloadStep);
		IJ.log(downloadStep);
		
		System.err.println(startStep);
		IJ.log(startStep);
		
		System.err.println(updateSiteSteps);
		IJ.log(updateSiteSteps);
		
		System.err.println(prosAndCons);
		IJ.log(prosAndCons);
        
		System.err.println("\n");
		IJ.log("\n");
		System.err.println("-Congratulations you are done !");
		IJ.log("-Congratulations you are done !");
		System.err.println("\n");
		IJ.log("\n");
		
		System.err.println("Please note that you don't necessarily need to delete your old FIJI install\n"
			+ "(where you have all your unidentified plugins you are keeping since years without knowing anymore where they come from),\n"
			+ "you can keep an old version and have a new one in a separate folder\n"
			+ "and launch the one you need!");
		IJ.log("Please note that you don't necessarily need to delete your old FIJI install\n"
			+ "(where you have all your unidentified plugins you are keeping since years without knowing anymore where they come from),\n"
			+ "you can keep an old version and have a new one in a separate folder\n"
			+ "and launch the one you need!");
		System.err.println("\n");
		IJ.log("\n");
		System.err.println("-----------------------------------------");
		IJ.log("-----------------------------------------");
	    }
	}
	// This closing report line is reached only from the old-Java path; the Batik-only path has
	// already returned.
	System.err.println("\n");
	IJ.log("\n");
	System.err.println("If the pb persists please report this bug and the log to 'support@mail.example'");
	IJ.log("If the pb persists please report this bug and the log to 'support@mail.example'");
    }
    
    public static void main(String [] arg)
    {
	// Passes a null argument through run to TissueAnalyzer.
	new FenreVel_2().run(null);
    }
}
