package com.zenvavio.transformer.upgrade.release_2_4;

import com.zenvavio.transformer.configfiles.IgnorantDecisionMaker;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeRecursion;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeRecursion;

import java.util.List;

/**
 * Semantic upgrade of a project.  Note that some work is done at design
 * time.
 */
public class Main {

	/**
	 * args[0] is the project path; with no argument this throws before anything is opened.
	 */
	public static void main(String[] args) throws Exception {		
		// Load the project
		Project p = new Project(args[0], false );
		p.open(null, new IgnorantDecisionMaker(), false, true);		
		
		// Recurse everything
		Release_2_4_Scope scope = new Release_2_4_Scope();
		UpgradeRecursion con = new UpgradeRecursion (scope);
		// Runs the file-level pass first, because the design-time pass below reads the project
		// after these rewrites.
		con.recurse(p);
		
		// Recurse everything again (!) - now at design time with the semantically
		// upgrade project.		
		Release_2_4_DesigntimeScope dtscope = new Release_2_4_DesigntimeScope();
		UpgradeDesigntimeRecursion dtcon = new UpgradeDesigntimeRecursion (dtscope);
		dtcon.recurse(p);
		
		// Report of success or otherwise.
		if (!con.upgradeFailed() && !dtcon.upgradeFailed()) {			
			TransformerEnv.print ("Upgrade Successful");
		}
		else {
			TransformerEnv.print ("\n-----------  Upgrade Warning --------------");
			TransformerEnv.print("The following config file(s) could not be upgraded. Please correct following errors and reupgrade project:");
			
			List <String> errors = con.getFailedFullUpgradedFiles();
			for (String err : errors) {
				// Null or empty entries in the failure lists are skipped rather than printed as
				// blank lines.
				if ((err != null) && (err.length() > 0))
					TransformerEnv.print (err);
			}			

			List <String>  errors2 = dtcon.getFailedFullUpgradedFiles();
			for (String err : errors2) {
				if ((err != null) && (err.length() > 0))
					TransformerEnv.print (err);
			}			
			TransformerEnv.print("Please resolve all issues, and re-upgrade project");
		}	
	}
}
