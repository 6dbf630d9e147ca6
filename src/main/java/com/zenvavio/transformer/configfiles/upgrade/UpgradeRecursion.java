/*
 * Upgrades a project's config files through an UpgradeScope, walking the project group's nested
 * map but leaving out the test-data group. leafCallback sets each file as the scope's current
 * file, then skips library, untyped, project-properties, metadata and read-only files. Other files
 * are opened, and those that report shouldUpgrade are recorded, opened for write, upgraded and
 * saved before each file is closed. Errors are caught per file, so one bad file does not stop the
 * walk.
 */
package com.zenvavio.transformer.configfiles.upgrade;

import com.ellaria.translator.dad.Metadata;
import com.zenvavio.actionrequests.ProgressMonitor;
import com.zenvavio.environment.TraceEnv;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileIOException;
import com.zenvavio.transformer.configfiles.ConfigFileVanishedException;
import com.zenvavio.transformer.configfiles.ConfigType;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.ProjectProperties;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.ArrayList;
import java.util.List;

public class UpgradeRecursion extends NestedMap.Recursion{

    private UpgradeScope _scope;
	private List<String> _failedUpgradedCFs;
	private List<String> _failedUpgradedCFFull;
	private List<ConfigFile> _allUpgradedFiles;
    private boolean _upgradeFailed = false;


    public UpgradeRecursion(UpgradeScope s){
        _scope = s;
    }

    public void recurse(Project p){
        p.getProjectGroup().recurse(this);
    }

    public boolean branchPreCallback(NestedMap origin, NestedMap branch){
        // Compared by identity, so this returns false only for the branch that is origin's own
        // test-data entry.
        return branch != origin.get(GroupName.TEST_DATA.toString());
    }

    public void leafCallback(NestedMap origin, NestedMapElement value){
        if (value instanceof ConfigFile){
            ConfigFile cf = (ConfigFile) value;
            // Set before any filtering, so even a skipped file becomes the scope's current file.
            _scope.setCurrentConfigFile(cf);
			if (cf.isPartOfLibrary()) return;
			ConfigType ct = cf.getType();
			if (ct == null)return;
            TraceEnv.get(ProgressMonitor.class).incrementProgress();				
			if (ct.getConfigClass() == ProjectProperties.class ||
				ct.getConfigClass() == Metadata.class){
				return;
			}

			// Read-only files are skipped silently, without a failure message or setting the flag.
			if (cf.isReadOnly() == false) {
				try{
						cf.openWithoutListening(_scope);
				}
				catch (ConfigFileVanishedException cfve){
					// Can just silently let it go.
					return;
				}
				// Failures are recorded per file so the remaining files are still processed.
				try{
						if (cf.shouldUpgrade()){
							if (_allUpgradedFiles == null){
								_allUpgradedFiles = new ArrayList<ConfigFile>();
							}
							// Added before the upgrade runs, so the list also contains files whose
							// upgrade later threw.
							_allUpgradedFiles.add(cf);				
							cf.openForWrite(_scope);
							cf.upgradeFile(_scope, _scope);
							// Saved whether or not the upgrade changed anything.
							cf.save();
						}
						// Reached only when nothing above threw, and closes the file whether or
						// not it was upgraded.
						cf.closeWithoutListening(_scope);
				}
                catch (ConfigFileIOException ioex) {
                    // This sets the flag but adds no message, so upgradeFailed can be true while
                    // both message lists are empty.
                    _upgradeFailed = true;
                }
				catch (Exception ex){
						// For a file named "a" this gives " - a (Check Errors)", and the full
						// message adds the exception's localized text.
						String shortError = " - " + cf.getName() + " (Check Errors)";			
						String error = " - " + cf.getContainer().getFileName() + "\n   File or directory " + cf.getParent().getFullName() +  " caused the following errors when trying to upgrade: " +   ex.getLocalizedMessage();					
						collateFailedFileMessages(shortError, error);
                        _upgradeFailed = true;
				}
			}
        }
    }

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
	public List<ConfigFile> getAllUpgradedFiles(){
		if (_allUpgradedFiles == null){
			_allUpgradedFiles = new ArrayList<ConfigFile>();
		}
		return _allUpgradedFiles;
	}

    public boolean upgradeFailed(){
          return _upgradeFailed; 
    }

	private void collateFailedFileMessages(String shortError, String fullError){
		
		if (_failedUpgradedCFs == null){
			_failedUpgradedCFs = new ArrayList<String>();
		}
		if (_failedUpgradedCFFull == null){
			_failedUpgradedCFFull = new ArrayList<String>();
		}
		_failedUpgradedCFs.add(shortError);
		_failedUpgradedCFFull.add(fullError);
	}
	
}// UpgradeRecursion
