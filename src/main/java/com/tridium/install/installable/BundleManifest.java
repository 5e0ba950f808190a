package com.tridium.install.installable;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BPart;
import com.tridium.platform.SystemFilePaths;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.util.ArrayUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.baja.file.FilePath;
import javax.baja.nre.util.TextUtil;
import javax.baja.platform.install.BFileReconciler;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BAbsTime;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

/**
 * Defines metadata for a warp bundle and installable.
 */
public abstract class BundleManifest 
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    /**
     * Construct a BundleManifest from an XML representation.
     */
    protected BundleManifest(XElem rootElem) throws Exception
    {
    	// make a deep copy of the root elem so we're self-contained
    	this.rootElem = rootElem.copy(); 
    	
        // Every section element is created when absent, so the getters and add methods below never
        // need to null-check fileHandlingElem, depsElem, providesElem, exclElem or resourcesElem.
        fileHandlingElem = this.rootElem.elem("fileHandling");
        
        if (fileHandlingElem == null)
        {
        	this.rootElem.addContent(fileHandlingElem = new XElem("fileHandling"));
        }
        
        depsElem = this.rootElem.elem("dependencies");
        
        if (depsElem == null)
        {
            this.rootElem.addContent(depsElem = new XElem("dependencies"));
        }

        providesElem = this.rootElem.elem("provides");

        if	(providesElem == null)
        {
        	this.rootElem.addContent(providesElem = new XElem("provides"));
        }
        
        exclElem = this.rootElem.elem("exclusions");
        
        if (exclElem == null)
        {
        	this.rootElem.addContent(exclElem = new XElem("exclusions"));
        }
        
        resourcesElem = this.rootElem.elem("resources");
        
        if (resourcesElem == null)
        {
        	this.rootElem.addContent(resourcesElem = new XElem("resources"));
        }
    }

    protected BundleManifest()
    {
    	// A new manifest always has all five section elements, in this order, so it has the same
    	// shape as one parsed by the other constructor.
    	rootElem = new XElem("dist");
	    
	    rootElem.addContent(fileHandlingElem = new XElem("fileHandling"));
	    rootElem.addContent(depsElem = new XElem("dependencies"));
	    rootElem.addContent(exclElem = new XElem("exclusions"));
	    rootElem.addContent(providesElem = new XElem("provides"));
	    rootElem.addContent(resourcesElem = new XElem("resources"));
    }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////
    
    /**
     * Persist this manifest to the specified output stream. It
     * is the caller's responsibility to close the stream.
     */
    public void write(OutputStream out)
    	throws IOException
    {
        // The stream is only flushed, not closed; closing it is left to the caller.
        XWriter xwriter = new XWriter(out);
    	
    	rootElem.write(xwriter);
    	
    	xwriter.flush();
    }
    
////////////////////////////////////////////////////////////////
// Attribute of {dist}  
////////////////////////////////////////////////////////////////

    public String getBuildDate() { return rootElem.get("buildDate", ""); }

    public void setBuildDate(BAbsTime value) 
    { 
    	// A null time leaves any existing buildDate attribute unchanged rather than clearing it.
    	if (value != null)
    	{
    		rootElem.setAttr("buildDate", value.toString());
    	}
    }

    public String getBuildHost() { return rootElem.get("buildHost", ""); }

    public void setBuildHost(String value) { rootElem.setAttr("buildHost",  value); }
    
    public String getDescription() { return rootElem.get("description",  ""); }

    public void setDescription(String value) { rootElem.setAttr("description", value); }
 
    public String getInstallableName() { return rootElem.get("name", ""); }

    public void setInstallableName(String value) { rootElem.setAttr("name", value); }
    
    public BVersion getInstallableVersion() 
    { 
    	return(new BVersion(rootElem.get("vendor", ""), rootElem.get("version", ""))); 
    }

    /**
     * The vendor and version are stored as two separate attributes and rebuilt into one BVersion
     * by getInstallableVersion.
     */
    public void setInstallableVersion(BVersion value) 
    { 
    	rootElem.setAttr("vendor", value.getVendor());
    	rootElem.setAttr("version", value.getVendorVersionString());
    }
    
    /**
     * Specifies that absolute paths to system
     * home elements should be used instead of relative
     */
    public boolean useAbsoluteElementPaths()
    {
    	return rootElem.getb("absoluteElementPaths", false);
    }
    
    public void setUseAbsoluteElementPaths(boolean value)
    {
    	rootElem.setAttr("absoluteElementPaths", String.valueOf(value));
    }

    /**
     * If present, gets the installable's release date.
     */
    public Optional<Long> getReleaseDate()
    {
    	return LicenseUtil.getDateAttributeValue(rootElem, "releaseDate");
    }
    
    /**
     * Sets the installable's release date.
     */
    public void setReleaseDate(Optional<Long> value)
    {
    	// An empty Optional removes the attribute, so getReleaseDate then reports no date rather
    	// than a stale one.
    	if	(value.isPresent())
    	{
        	rootElem.setAttr("releaseDate", LicenseUtil.formatDate(value.get()));
    	}
    	else
    	{
        	rootElem.removeAttr("releaseDate");
    	}
    }

////////////////////////////////////////////////////////////////
// File Handling  
////////////////////////////////////////////////////////////////

    /**
     * Get the default file replace rule for this manifest. This
     * is one of the REPLACE_ constants defined in this class.
     * The default value is REPLACE_CRC
     */
    public int getDefaultReplaceRule()
    {
    	// The stored tag is matched by its index in replaceString. A missing or unknown tag falls
    	// back to REPLACE_CRC, so this never returns REPLACE_DEFAULT.
    	String tag = fileHandlingElem.get("replace", "crc");
    	
    	for (int i=0; i<replaceString.length; i++)
    	{
    		if (replaceString[i].equals(tag))
    		{
    			return(i);
    		}
    	}
    	
    	return(REPLACE_CRC);
    }
    
    /**
     * Set the default file replace rule for this manifest. The replaceRule
     * argument must be a one of the REPLACE_ static constants defined in
     * this class.
     */
    public void setDefaultReplaceRule(int value)
    {
    	// Passing REPLACE_DEFAULT (-1) or any value above 4 throws ArrayIndexOutOfBoundsException
    	// here.
    	fileHandlingElem.setAttr("replace", replaceString[value]);
    }
    
    /**
     * Get the set of file handling rules for this manifest, followed by
     * a no-copy rule for each resource content entry. The default
     * file handling rule can be retrieved using the getDefaultReplaceRule()
     * method.
     */
    public FileHandlingRule[] getFileHandlingRules()
    {
    	List<FileHandlingRule> result = new ArrayList<>();
    	
        // Rules keep their document order. Any child element other than dir, file or remove makes
        // the whole call fail instead of skipping that element.
        for (XElem elem : fileHandlingElem.elems())
        {
        	switch (elem.name())
        	{
        		case "dir":
        			result.add(new DirHandlingRule(elem.get("name"), elem.get("replace", null), elem.getb("clean", false)));
        		    break;

            	case "file":
        			result.add(new FileHandlingRule(elem.get("name"), elem.get("replace", null)));
        		    break;
            	
            	case "remove":
        			result.add(new RemoveRule(elem.get("name")));
        		    break;
            	
            	default:
            		throw new IllegalStateException("unrecognized file handling rule type '" + elem.name() + "'");
        	}
        }
        
        // Each embedded resource that has a content entry gets a nocopy rule, so its archive entry
        // is not copied out as an ordinary file. These rules come after all explicit rules.
        for (XElem elem : resourcesElem.elems())
        {
        	if	(elem.get("content", null) != null)
        	{
    			result.add(new FileHandlingRule(elem.get("content"), "nocopy"));
        	}
        }
        
    	return ArrayUtil.arrayFromCollection(result, FileHandlingRule[]::new);
    }
    
    
    /**
     * Add a rule that removes the given entry path.
     * 
     * entry path uses target host path file separators
     */
    public void addFileToRemove(String entryPath)
    {
    	XElem elem = new XElem("remove");
    	elem.setAttr("name", entryPath);
    	fileHandlingElem.addContent(elem);
    }
    
    /**
     * Adds a rule for how a directory should be copied to the target host,
     * using the default replace rule. The entryPath uses the target host's
     * path file separators.
     */
    public void addDir(String entryPath, boolean clean)
    {
    	addDir(entryPath, REPLACE_DEFAULT, clean);
    }

    /**
     * Adds a rule for how a directory should be copied to the target host.
     * One of the REPLACE_ static constants defined in this class
     * must be used to specify the replaceRule.
     * <p>
     * The entry path must use the target host file separator.
     */
    public void addDir(String entryPath, int replaceRule)
    {
    	addDir(entryPath, replaceRule, false);
    }

    /**
     * Adds a rule for how a directory should be copied to the target host.
     * One of the REPLACE_ static constants defined in this class
     * must be used to specify the replaceRule; a negative value leaves
     * the default rule in place.
     * <p>
     * The clean flag marks the directory to be cleaned before the install.
     * <p>
     * The entry path must use the target host file separator.
     */
    public void addDir(String entryPath, int replaceRule, boolean clean)
    {
    	XElem elem = new XElem("dir");
    	elem.setAttr("name", entryPath);
    	
    	// A negative rule such as REPLACE_DEFAULT leaves out the replace attribute, so the
    	// manifest-wide default applies when the rule is read back.
    	if (replaceRule >= 0)
    	{
    		elem.setAttr("replace", replaceString[replaceRule]);
    	}
    	
    	if	(clean)
    	{
    		elem.setAttr("clean", "true");
    	}
    	
    	fileHandlingElem.addContent(elem);
    }
    
    /**
     * Adds a rule for how a file should be copied to the target host,
     * using the default replace rule.
     * The entry path must use the target host file separators.
     */
    public void addFile(String entryPath)
    { 
    	addFile(entryPath, REPLACE_DEFAULT); 
    }

    /**
     * Adds a rule for how a file should be copied to the target host.
     * One of the REPLACE_ static constants defined in this class
     * must be used to specify the replaceRule; a negative value leaves
     * the default rule in place.
     * <p>
     * The entry path must use the target host file separator.
     */
    public void addFile(String entryPath, int replaceRule)
    {
    	XElem elem = new XElem("file");
    	elem.setAttr("name", entryPath);
    	
    	if (replaceRule >= 0)
    	{
    		elem.setAttr("replace", replaceString[replaceRule]);
    	}
    	
    	fileHandlingElem.addContent(elem);
    }
    
    /**
     * Adds a rule for how a file should be copied to the target host.
     * <p>
     * The file reconciler spec is used to determine if the file should
     * be copied to the target file system. The noAgentRule is one 
     * of the REPLACE_ constants defined by this class
     * <p>
     * The entryPath must use the target host file separator
     */
    public void addFile(String entryPath, BTypeSpec reconcilerSpec, int noAgentRule)
    {
    	XElem elem = new XElem("file");
    	elem.setAttr("name", entryPath);
    	
    	// The stored form is "reconcile:<typeSpec>" or "reconcile:<typeSpec>:<rule>".
    	// FileHandlingRule splits it on ':' and expects the type spec to fill two tokens.
    	if (noAgentRule == REPLACE_DEFAULT)
    	{
    		elem.setAttr("replace", "reconcile:" + reconcilerSpec.toString());
    	}
    	else
    	{
    		// Here noAgentRule must be a valid index from 0 to 4. Any other negative value besides
    		// REPLACE_DEFAULT throws.
    		elem.setAttr("replace", "reconcile:" + reconcilerSpec.toString() + ":" + 
    				replaceString[noAgentRule]);
    	}

    	fileHandlingElem.addContent(elem);
    }
    
////////////////////////////////////////////////////////////////
// Dependencies  
////////////////////////////////////////////////////////////////

    /**
     * Get a list of dependencies for the warp file.
     */
    public BDependency[] getDependencies()
    {
    	List<BDependency> result = new ArrayList<>();
    	
        for (XElem elem : depsElem.elems())
        {
        	// Elements that BDependency.make turns into null are dropped without an error.
        	BDependency d = BDependency.make(elem);
        	
        	// skip the noBrand, nullos and disabled brand dependencies
        	if (d != null)
        	{
            	// Brand dependencies named noBrand, nullos or disabled are filtered out. Every
            	// other brand dependency, and every non-brand dependency, is kept.
            	if	((!d.getPartTypeSpec().equals(BBrandPart.TYPE.getTypeSpec()) || 
            			(!d.getPartName().equals("noBrand") && !d.getPartName().equals("nullos") && !d.getPartName().equals("disabled"))))
            	{
                	// without provided parts, exact generic part dependencies are relaxed to any version
                	if ((d.getVersionRelation() == BVersionRelation.exact) && 
                			(d.getPartTypeSpec().equals(BGenericPart.TYPE.getTypeSpec())) &&
                			(providesElem.elems().length == 0))
                	{
                		// This changes only the returned BDependency object; the XML in depsElem
                		// still holds the exact relation.
                		d.setVersion(BVersion.makeZero());
                		d.setVersionRelation(BVersionRelation.minimum);
                	}

                	result.add(d);
            	}
        	}
        }
        
        return ArrayUtil.arrayFromCollection(result, BDependency[]::new);
    }
    
    /**
     * Get a list of exclusions for the warp file.
     */
    public BDependency[] getExclusions()
    {
    	List<BDependency> result = new ArrayList<>();    	
    	
        for (XElem elem : exclElem.elems())
        {
        	BDependency d = BDependency.make(elem);
        	
        	if ((d != null) )
        	{
        		result.add(d);
        	}
        }
        
        return ArrayUtil.arrayFromCollection(result, BDependency[]::new);
    }
    
    public void addDependency(BDependency value)
    {
    	depsElem.addContent(value.getXml());
    }
    
    public void addExclusion(BDependency value)
    {
    	exclElem.addContent(value.getXml());
    }
    
////////////////////////////////////////////////////////////////
// Installable Resources  
////////////////////////////////////////////////////////////////

    /**
     * Returns metadata about an installable warp file embedded as a resource in this installable
     */
    public InstallableResourceMetadata[] getInstallableResources()
    {
    	// Only installable children are returned. Other resource elements still produce nocopy
    	// rules in getFileHandlingRules.
    	XElem[] elems = resourcesElem.elems("installable");
    	InstallableResourceMetadata[] result = new InstallableResourceMetadata[elems.length];
    	
    	for (int i=0; i<elems.length; i++)
    	{
    		result[i] = new InstallableResourceMetadata(elems[i]);
    	}
    	
    	return result;
    }
    
////////////////////////////////////////////////////////////////
// Parts  
////////////////////////////////////////////////////////////////

    /**
     * Return the list of parts provided by the warp file.
     */
    public BPart[] getProvidedParts(BDistribution dist)
    {
    	List<BPart> result = new ArrayList<>();    	
    	
        for (XElem elem : providesElem.elems())
        {
        	// Provides elements that BPart.makePart cannot turn into a part are skipped.
        	BPart p = BPart.makePart(elem, dist);
        	
        	if (p != null)
        	{
        		result.add(p);
        	}
        }
        
    	return ArrayUtil.arrayFromCollection(result, BPart[]::new);
    }
    
    public void addProvidedPart(BPart part)
    {
    	providesElem.addContent(part.getXml());
    }
    
////////////////////////////////////////////////////////////////
// Entry Path  
////////////////////////////////////////////////////////////////
    
    /**
     * Calculate a zip entry path for a file. Station home paths require
     * the station name argument; if it is null, or the path cannot be
     * normalized, null is returned.
     */
    public String getEntryPath(FilePath filePath, String stationName, boolean targetIsNiagara4)
    {
    	FilePath normalPath = getNormalFilePath(filePath, stationName, targetIsNiagara4);

    	// A null normalized path, for example a station path with no station name, gives a null
    	// result instead of an exception.
    	return((normalPath == null) ? null : getEntryPath(normalPath, targetIsNiagara4));

    }
    
    public String getEntryPath(FilePath filePath)
    {
        return getEntryPath(filePath, true);
    }

    public String getEntryPath(FilePath filePath, boolean targetIsNiagara4)
    {
    	StringBuilder result = new StringBuilder();
    	
    	// The prefix depends on the flags: "niagara" for absolute element paths,
    	// NIAGARA_HOME_RELATIVE_PATH for a Niagara 4 target, and nothing otherwise. In that last
    	// case the loop leaves out the leading '/'.
    	if (filePath.isSysHomeAbsolute())
    	{
    		if (useAbsoluteElementPaths())
    		{
    			result.append("niagara");
    		}
    		else if (targetIsNiagara4)
    		{
    			result.append(NIAGARA_HOME_RELATIVE_PATH);   			
    		}
    		
            for (int i=0; i<filePath.depth(); i++)
            {
            	if (result.length() > 0)
            	{
            		result.append('/');
            	}
            	
            	result.append(filePath.nameAt(i));
            	
            	// Only a first-level bin folder gets a stage segment. For example, a system home
            	// path bin/x.dll with relative paths on Niagara 4 becomes
            	// niagara_home/bin/stage/x.dll.
            	if ((i == 0) && (filePath.nameAt(i).equals("bin")))
            	{
            		result.append("/stage");
            	}
            }    		
    	}
        else if (filePath.isUserHomeAbsolute())
        {
        	// AX targets have no user home mapping, so this check comes before any prefix is
        	// added.
        	if   (!targetIsNiagara4)
        	{
        		throw new IllegalArgumentException("error with path " + filePath.getBody() + ": user home paths unsupported for Niagara AX target hosts");       		
        	}
        	
        	// With absolute element paths, user home paths get no prefix at all, unlike system
        	// home paths, which get "niagara".
        	if (!useAbsoluteElementPaths())
        	{
        		result.append(NIAGARA_USER_HOME_RELATIVE_PATH);
        	}
        	
            for (int i=0; i<filePath.depth(); i++)
            {
            	if (result.length() > 0)
            	{
            		result.append('/');
            	}
            	
            	result.append(filePath.nameAt(i));
            }
        }
        else if (filePath.isLocalAbsolute())
        {
        	if (useAbsoluteElementPaths())
        	{
                for (int i=0; i<filePath.depth(); i++)
                {
                	if (result.length() > 0)
                	{
                		result.append('/');
                	}
                	
                	result.append(filePath.nameAt(i));
                }
        	}
        	else
        	{
        		throw new IllegalArgumentException("error with path " + filePath.getBody() + ": local absolute paths unsupported");       		
        	}
        }
        else
        {
        	throw new IllegalArgumentException("error with path " + filePath.getBody() + ": only local, user and system home absolute paths supported");
        }
    	
    	return(result.toString());
    }
    
    /**
     * Given the original path of a local file, determine the 
     * FilePath where the file should be installed on the target host.
     * 
     * Null is returned if a station path is given without a station name,
     * if a local absolute path is given while the manifest does not use
     * absolute element paths, or for any other path form.
     */
    public FilePath getNormalFilePath(FilePath origPath, boolean targetIsNiagara4)
    {
    	return(getNormalFilePath(origPath, null, targetIsNiagara4));
    }
    
    public FilePath getNormalFilePath(FilePath origPath, String stationName, boolean targetIsNiagara4)
    {
    	// The stationName is required for these path forms
    	// to be processed
    	if	(origPath.isStationHomeAbsolute() || origPath.isProtectedStationHomeAbsolute())
    	{
    		if (stationName == null)
    		{
    			return(null);
    		}
    	}
    	
        /*
         * station home files go into the station's shared folder
         * within the target's stations folder
         */
        if (origPath.isStationHomeAbsolute())
        {
        	// For example, station home path a/b with station s becomes
        	// <stationsDir>/s/shared/a/b.
        	FilePath result = SystemFilePaths.getStationsDirPath(targetIsNiagara4);
        	
        	result = result.merge(stationName);
        	result = result.merge("shared");

            for (int ixLevel = 0; ixLevel < origPath.depth(); ixLevel++)
            {
            	result = result.merge(origPath.nameAt(ixLevel));
            }

        	return(result);
        }

        /*
         * protected station home files go directly into the station folder
         */
        if (origPath.isProtectedStationHomeAbsolute())
        {
        	// Unlike station home paths, there is no shared segment here: <stationsDir>/s/a/b.
        	FilePath result = SystemFilePaths.getStationsDirPath(targetIsNiagara4);
        	
        	result = result.merge(stationName);

            for (int ixLevel = 0; ixLevel < origPath.depth(); ixLevel++)
            {
            	result = result.merge(origPath.nameAt(ixLevel));
            }

        	return(result);
        }
        
        if (origPath.isSysHomeAbsolute())
        {
        	return(origPath);
        }
       
        if (origPath.isUserHomeAbsolute())
        {
        	return(origPath);
        }
        
        if (origPath.isLocalAbsolute())
        {
        	if (useAbsoluteElementPaths())
        	{
        		return(origPath);
        	}
        	else
        	{
        		return(null);
        	}
        }
        
    	return(null);
    }
    
////////////////////////////////////////////////////////////////
// InstallableResourceMetadata  
////////////////////////////////////////////////////////////////

    public static class InstallableResourceMetadata
    {
    	public InstallableResourceMetadata(XElem elem)
    	{
    		this.elem = elem;
    	}
    	
    	public String getContentEntryPath()
    	{
    		return(elem.get("content"));
    	}
    	
    	public String getInstallableName()
    	{
    		return(elem.get("name"));
    	}

    	public String getProvidedPartType()
    	{
    		return(elem.get("type"));
    	}
    	
    	public BVersion getVersion()
    	{
    		return(new BVersion(elem.get("vendor", ""), elem.get("vendorVersion")));
    	}
    	
    	/**
    	 * Make a dependency elem that can be inserted into the warp file's
    	 * dependency section, requiring the exact version of the installable
    	 * warp file resource.
    	 */
    	public XElem makeDependencyElem()
    	{
    		// This always produces an exact-version dependency element named after the resource's
    		// type. The resource's vendorVersion is written as the dependency's version attribute.
    		return(new XElem(elem.get("type")).
    				addAttr("name", elem.get("name")).
    				addAttr("vendor", elem.get("vendor", "")).
    				addAttr("version", elem.get("vendorVersion")).
    				addAttr("rel", "exact"));
    	}
    	
    	public XElem	elem;
    }
    
////////////////////////////////////////////////////////////////
// FileHandlingRule  
////////////////////////////////////////////////////////////////
    
    public static class FileHandlingRule
    {
        public FileHandlingRule(String entryPath, int replaceRule)
        {
        	this.entryPath = entryPath;
        	this.replaceRule = replaceRule;
        }

        public FileHandlingRule(String entryPath, String replaceRule)
        {
        	this.entryPath = entryPath;
        	// Starts as REPLACE_DEFAULT, so a blank, null or unrecognised rule string leaves the
        	// default in place.
        	this.replaceRule = REPLACE_DEFAULT;
        	
        	if ((replaceRule != null) && (replaceRule.trim().length() > 0))
        	{
            	String[] replaceTokens = TextUtil.split(replaceRule, ':');

            	if (!replaceTokens[0].equals("reconcile"))
            	{
                	for (int i=0; i<replaceString.length; i++)
                	{
                		// The whole string is compared, not the first token, so a plain rule that
                		// contains ':' never matches.
                		if (replaceString[i].equals(replaceRule))
                		{
                			this.replaceRule = i;
                			break;
                		}
                	}
            	}
            	else
            	{
                	try
                	{
                		// Tokens 1 and 2 make up the reconciler type spec. Too few tokens throw
                		// inside the try and are handled by the same fallback as a failed
                		// instantiation.
                		reconciler = (BFileReconciler) BTypeSpec.make(replaceTokens[1], replaceTokens[2]).getInstance();
                    }
                		
                	catch (Exception e)
                	{
                    	// fall back to the no-agent rule, if one was given
                    	if (replaceTokens.length > 3)
                    	{
	                    	for (int i=0; i<replaceString.length; i++)
	                    	{
	                    		if (replaceString[i].equals(replaceTokens[3]))
	                    		{
	                    			this.replaceRule = i;
	                    			break;
	                    		}
	                    	}
                    	}
                	}
            	}
        	}
        }
        
        public String			entryPath;
        public int				replaceRule;
        public BFileReconciler	reconciler;
    }
    
    public static class RemoveRule		extends FileHandlingRule 
    {
		public RemoveRule(String entryPath) 
		{
			// A remove rule carries no replace rule; only its entry path and its RemoveRule type
			// matter.
			super(entryPath, REPLACE_DEFAULT);
		}
    }
    
    public static class DirHandlingRule		extends FileHandlingRule 
    {
		public DirHandlingRule(String entryPath, String replaceRule, boolean clean) 
		{
			super(entryPath, replaceRule);
			
			this.clean = clean;
		}

		public DirHandlingRule(String entryPath, int replaceRule, boolean clean) 
		{
			super(entryPath, replaceRule);
			
			this.clean = clean;
		}

		public boolean	clean;
    }
       
////////////////////////////////////////////////////////////////
// Attributes  
////////////////////////////////////////////////////////////////
    
    private static String[] replaceString = new String[] { "never", "always", "crc", "nocopy", "hostid" };
    
    /**
     * REPLACE_DEFAULT is not an index into replaceString; it means no explicit rule.
     */
    public final static int	REPLACE_DEFAULT			= -1;
    public final static int	REPLACE_NEVER			= 0;
    public final static int	REPLACE_ALWAYS			= 1;
    public final static int	REPLACE_CRC				= 2;
    public final static int	DO_NOT_COPY				= 3;
    public final static int REPLACE_HOSTID			= 4;
    
    
    /**
     * Entry path prefixes for niagara home and niagara user home elements
     * when relative element paths are used.
     */
    public final static String NIAGARA_HOME_RELATIVE_PATH		= "niagara_home";        	
    public final static String NIAGARA_USER_HOME_RELATIVE_PATH  = "niagara_user_home";
    
    protected XElem			rootElem;
    protected XElem			fileHandlingElem;
    protected XElem			depsElem;
    protected XElem			exclElem;
    protected XElem			providesElem;
    protected XElem			resourcesElem;
}
