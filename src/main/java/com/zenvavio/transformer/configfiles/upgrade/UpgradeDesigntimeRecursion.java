/*
 * Upgrades a project's config files in place, walking the project group's nested map or an
 * explicit list, with an UpgradeDesigntimeScope as both writer and updater. leafCallback skips
 * library files, untyped files, project properties and metadata. It records read-only and saveable
 * files as failures, then opens, upgrades, saves if modified and closes each remaining file that
 * is due. Each failure adds a matching entry to the brief and full message lists and sets the flag
 * that upgradeFailed reports.
 */
package com.zenvavio.transformer.configfiles.upgrade;

import com.ellaria.translator.dad.Metadata;
import com.zenvavio.actionrequests.ProgressMonitor;
import com.zenvavio.environment.TraceEnv;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileIOException;
import com.zenvavio.transformer.configfiles.ConfigFileVanishedException;
import com.zenvavio.transformer.configfiles.ConfigType;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.ProjectProperties;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.ArrayList;
import java.util.List;

public class UpgradeDesigntimeRecursion extends NestedMap.Recursion{

    private UpgradeDesigntimeScope _scope;

    /**
     * Set on the first recorded failure and never reset, so it covers every file handled by this
     * instance.
     */
    private boolean _upgradeFailed = false;
	private List<String> _failedUpgradedCFs;
	private List<String> _failedUpgradedCFFull;

    public UpgradeDesigntimeRecursion(UpgradeDesigntimeScope s){
        _scope = s;
    }

    /**
     * Set by processList and never cleared, so any later call on the same instance also bypasses
     * shouldUpgrade.
     */
    private boolean _alwaysUpgrade = false;

	/**
	 * Created on demand and shared with collateFailedConfigFiles, so a caller holding this list
	 * sees failures added later.
	 */
	public List<String> getFailedBriefUpgradedFiles(){
		if (_failedUpgradedCFs == null){
			_failedUpgradedCFs = new ArrayList<String>();
		}
		return _failedUpgradedCFs;
	}

	public List<String> getFailedFullUpgradedFiles(){
		if (_failedUpgradedCFFull == null){
			_failedUpgradedCFFull = new ArrayList<String>();
		}
		return _failedUpgradedCFFull;
	}

    public void recurse(Project p){
        p.getProjectGroup().recurse(this);
    }

    public void processList(List<ConfigFile> filesToUpgrade){
        _alwaysUpgrade = true;
        for (ConfigFile cf : filesToUpgrade){
            // Origin is null because leafCallback never reads it.
            leafCallback(null, cf);
        }
    }

    public void leafCallback(NestedMap origin, NestedMapElement value){
        if (value instanceof ConfigFile){
            ConfigFile cf = (ConfigFile) value;
            // The file's monitor is held for the whole check, open, upgrade, save and close
            // sequence, so other code synchronizing on the same ConfigFile waits.
            synchronized(cf){
                try{
					if (cf.isPartOfLibrary()) return;
					ConfigType ct = cf.getType();
					if (ct == null) return;

                    // Counted before the properties and metadata check, so those files advance
                    // progress without being upgraded; library and untyped files do not.
                    TraceEnv.get(ProgressMonitor.class).incrementProgress();
					if (ct.getConfigClass() == ProjectProperties.class ||
						ct.getConfigClass() == Metadata.class){
						return;
					}
					// A read-only file named "a" adds " - a (File or directory is read-only)" to
					// the brief list and a container-file entry to the full list.
					if (cf.isReadOnly()){
						String reason = "File or directory is read-only";	
						String shortError = " - " + cf.getName() + " (" + reason + ")";	
						String fullError = " - " + cf.getContainer().getFileName() + "\n   Contained following problem : " + reason + "\n";		
						collateFailedConfigFiles(shortError, fullError);
						_upgradeFailed = true;
						return;
					}
					// A saveable file is treated as a failure and left untouched.
					if (cf.isSaveable()){
						String reason = "File has been modified and is not saveable";		
						String shortError = " - " + cf.getName() + " (" + reason + ")";	
						String fullError = " - " + cf.getContainer().getFileName() + "\n   Contained following problem : " + reason + ".\n   Check file/directory exists and has correct permissions set ";
						collateFailedConfigFiles(shortError, fullError);
						_upgradeFailed = true;
						return;
					}					
                    try{
                        // A file that has vanished is skipped without being recorded as a failure.
                        cf.openWithoutListening(_scope);
                    }
                    catch (ConfigFileVanishedException cfve)
                    {
                        // Can just silently let it go.
                        return;
                    }
					
                    if (_alwaysUpgrade == true || cf.shouldUpgrade()){
                        cf.openForWrite(_scope);
                        cf.upgradeFile(_scope, _scope);
                        // Saved only when the upgrade actually changed the file.
                        if (cf.isModified()){
                            cf.save();
                        }
   						cf.closeWithoutListening(_scope);						
                    }
					else{
						return;
					}
                }
				catch (RuntimeException rtex) {
	
					// ConfigFileIOException is recorded and the walk continues; any other runtime
					// exception is displayed and rethrown, which stops processing.
					if (rtex instanceof ConfigFileIOException){
						String shortError = " - " + cf.getName() + " (Check Permissions)";				
						String fullError = " - " + cf.getContainer().getFileName() + "\n   Please check if the file or directory " + cf.getParent().getFullName() + " exists and has the correct permissions. \n    Error thrown: " + rtex.getLocalizedMessage();	
						collateFailedConfigFiles(shortError, fullError);
						_upgradeFailed = true;
					}else{
						TransformerEnv.displayException(rtex);
						throw rtex;
					}
				}
				catch (Exception ex){
					// Checked exceptions are wrapped, so they also stop the walk.
					throw new RuntimeException(ex);
				}
            }
        }
    }

    public boolean upgradeFailed(){
         return _upgradeFailed; 
    }

	private void collateFailedConfigFiles(String shortError, String fullError){
		
		if (_failedUpgradedCFs == null){
			_failedUpgradedCFs = new ArrayList<String>();
		}
		if (_failedUpgradedCFFull == null){
			_failedUpgradedCFFull = new ArrayList<String>();
		}
		_failedUpgradedCFs.add(shortError);
		_failedUpgradedCFFull.add(fullError);
	}
	
}// UpgradeDesigntimeRecursion
