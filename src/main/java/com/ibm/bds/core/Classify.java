/*
 * Builds a classification model from a training dataset. The constructor takes a generated name
 * and stores the result of copying the caller's ClassificationArgs. It creates the
 * ClassificationModel output, then makeSettings builds native classify settings from the stored
 * args, links their result to the output model, and gives them to those args before addToMb
 * registers the operation. run, getActiveFields and imDelete fetch the settings by name and type
 * code through getIDM. getActiveFields reads every setting back through one native get call and
 * returns only the active field list.
 */
package com.ibm.bds.core;

import com.ibm.bds.util.Array;

import java.util.Vector;

import unnamed.BDSGlue;
import unnamed.IDMBase;
import unnamed.IDMClassifySettings;
import unnamed.IDMSettings;
import unnamed.IdmInt;
import unnamed.IdmJniException;
import unnamed.IdmProxyRef;
import unnamed.IdmString;

public class Classify extends Operation {

  public static final String sccsId="@(#) bdb/src/java/com/ibm/bds/core/Classify.java, bdbcore, imrm6101tga, imrm61ga2 [1.11 10/12/99 13:38:04]";
  
  public static final  String component = "core";
  public static final  String module = "clf";

	protected Classify(BDSMiningBase bds,
		Dataset training, ClassificationArgs cargs) 
    {
		Log.entry(this, "new");
		name = bds.assignSettingsName("clf");
		m_contents = bds;
		trainingData = training;
	// The result of copy() is stored. makeSettings and getArgs use this stored object, not cargs.
	classificationArgs = (ClassificationArgs) cargs.copy();
		outputModel = new ClassificationModel(m_contents, this);
		// makeSettings needs outputModel to exist, so the order of these two lines must stay as it
		// is.
		makeSettings(m_contents);
		this.addToMb(m_contents);
		Log.exit(this, "new");
	}

	IDMClassifySettings makeSettings(BDSMiningBase bds) {

		IdmProxyRef proxy=BDSGlue.newIdmProxyRef();
		// The classifier type, input fields and class field come from the stored args. The created
		// object comes back through proxy, and a negative status aborts construction.
		int status=IDMClassifySettings.createObject(
	    	classificationArgs.idmClfType(), 
	    	name, 
	    	getIDMMiningBase(), 
	    	trainingData.getIDMData(), 
	    	new Vector(), 
	    	Array.toVector(classificationArgs.inputFields), 
	    	new Vector(), 
	    	classificationArgs.classifyField, 
	    	0, 
	    	"", 
			null, 
	    	"", 
	    	proxy);

		if (status<0) {
			Log.err(this, "IDMClassifySettings createObject", status);
			throw new IMException("IDMClassifySettings createObject");
		}

	  	IDMClassifySettings out = 
	  		    (IDMClassifySettings) BDSGlue.proxyDeref(proxy);

		
		// Links the result to outputModel by name. A failure aborts construction before addToMb.
		status=out.setResultName(outputModel.name, true);
		if (status<0) {
			Log.err(this, "IDMPredictionSettings setResultName", status);
			throw new IMException("IDMPredictionSettings setResultName");
		}


out.optimizeForTime(true);


		// This uses the same static working-directory step as the other operations and is skipped
		// when the mining base has none.
		if (bds.getWorkingDirectory() != null ) {
 		  IDMBase.setWorkingDirectory(bds.getWorkingDirectory());
      Log.note(this, "set workdir to "+bds.getWorkingDirectory());
		}

	// The stored args now hold the settings, the same object that getArgs later returns.
	classificationArgs.setSettings(out);
	return out;
	}

	protected IDMClassifySettings getIDM() {

		// Looks the settings up by name, using the same type code that imType returns.
		return (IDMClassifySettings)  BDSGlue.getIDMObject(
	  	                                              getIDMMiningBase(), 
	                                                  11,  
	  	                                              name);
	}

	void run() { 
		m_contents.runSettings(getIDM(), "Classification Model (Create)"); 
	}

	protected Vector getActiveFields() {
	  IDMClassifySettings settings = getIDM();

      // All holders are allocated because the native get fills them in one call; only active is
      // returned.
      IdmInt       predType      = new IdmInt(); 
      IdmString    inputTable    = new IdmString();
      IdmProxyRef  inputData     = BDSGlue.newIdmProxyRef();
      IdmProxyRef  preparedData  = BDSGlue.newIdmProxyRef();
      Vector       excluded      = new Vector();
      Vector       active      = new Vector();
      Vector       supplemental = new Vector();
      IdmString    classifyField = new IdmString();
      IdmInt       passes          =  new IdmInt();
      IdmString    modelName      = new IdmString();
      IdmProxyRef  outputData     = BDSGlue.newIdmProxyRef();
      IdmString    scoreField     = new IdmString();

      int status;
      try {
         status = settings.get(predType, inputTable,
                      inputData, preparedData, excluded,
                      active, supplemental, classifyField, passes, 
                      modelName, outputData, scoreField);
      } catch (IdmJniException e) {
          Log.ex(this, 8, "JNI Exception in IDMClassifySettings get()", e);
          throw new IMException("IDMClassifySettings get [jni]");
        }
      if (status < 0) {
			    Log.err(this, "IDMClassifySettings get", status);
			    throw new IMException("IDMClassifySettings get");
      }
      return active;
    }

	public Args getArgs() {
		// Returns the stored object itself, so callers share it with this operation.
		return classificationArgs;
	}

	public Dataset getDataset() {return trainingData;}


  // -- results ----

  public ClassificationModel getResult() {
	  return outputModel;
  }

  // -- IMObject imType() and imDelete() ---------------
  protected int imType() {
    return 11;
  }

  protected int imDelete() {
    Log.note(this, "imDelete");
    return getIDM().deleteObject();
  }

  protected void delete() {
    Log.entry(this, "delete");
    m_contents.deleteIMObjectFor(this);
    Log.exit(this, "delete");
  }

  // -- protected / private members --------------------

	private Dataset       trainingData;
	protected ClassificationArgs classificationArgs;
	protected ClassificationModel outputModel;

}
