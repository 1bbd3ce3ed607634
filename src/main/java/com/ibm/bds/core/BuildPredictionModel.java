/*
 * Builds a prediction model from a training dataset. The constructor takes a generated settings
 * name and creates the PredictionModel output. It then calls makeSettings, which creates native
 * prediction settings of type 1, links their result to that model's name and hands the settings to
 * the args, before addToMb registers the operation. run, getArgs, imRename and imDelete reach the
 * settings by name through getIDM. getPredType reads every attribute back through one native get
 * call but returns only the type, and both getArgs and getActiveFields depend on it.
 */
package com.ibm.bds.core;

import com.ibm.bds.util.Array;

import java.util.Vector;

import unnamed.BDSGlue;
import unnamed.IDMBase;
import unnamed.IDMData;
import unnamed.IDMPredictionSettings;
import unnamed.IDMSettings;
import unnamed.IdmBoolean;
import unnamed.IdmInt;
import unnamed.IdmJniException;
import unnamed.IdmProxyRef;
import unnamed.IdmString;

/**
 * Builds a value prediction model from a training dataset.
 */
public class BuildPredictionModel extends Operation
{

  public static final String Predict_sccsId="@(#) bdb/src/java/com/ibm/bds/core/BuildPredictionModel.java, bdbcore, imrm6101tga, imrm61ga2 [1.18 10/12/99 13:38:06]";

	protected BuildPredictionModel( 
		BDSMiningBase bds, 
		Dataset input,
		BuildPredictionModelArgs args) {

		// The name is assigned first because the settings, and every later getIDM lookup, use it.
		name = bds.assignSettingsName("pm");
		Log.note(this, "Prediction(value) Create ["+name+"]\n" +
			"input: " + input + "\n" +
			"predict: "+args.predictField+"\n" +
			"active: "+Array.toVector(args.activeFields) );

		m_contents = bds;
		trainingData = input;
		// The output model is created before makeSettings so that its name can be set as the
		// result name.
		outputModel = new PredictionModel(m_contents, this);
		makeSettings(bds,args);
		this.addToMb(bds);
		}

	IDMPredictionSettings makeSettings
		(BDSMiningBase bds, BuildPredictionModelArgs args) 
	{

		String[] 
			activeFields = args.activeFields;
		String
			predictField = args.predictField;

		IdmProxyRef proxy=BDSGlue.newIdmProxyRef();
		IDMData idmInput  = trainingData.getIDMData();

		// The hard-coded type 1 here is the only type getArgs accepts later. Fields, passes and
		// the build and test fractions come from the args, and the created object comes back
		// through proxy.
		int status=IDMPredictionSettings.createObject(
	    1, 
	    name, 
	    getIDMMiningBase(), 
	    idmInput,  
	    new Vector(), // withCases
	    0, // preparations
	    Array.toVector(activeFields),
	    Array.toVector(args.supplementalFields),
	    predictField, 
	    null,  // thr
	    new Vector(), // thrFields
	    "", // thrModel
	    args.maxPasses, 
	    args.modelBuildFraction, 
	    args.modelTestFraction, 
	    "", // removal
	    false, // no isProportion
	    false, // not actualValue
	    "", 
	    "",    // no UPT for CREATE
	    proxy);

		if (status<0) {
			Log.err(this, "IDMPredictionSettings createObject", status);
			throw new IMException("IDMPredictionSettings createObject");
		}

	  IDMPredictionSettings out
    		= (IDMPredictionSettings) BDSGlue.proxyDeref(proxy);

		// Links the result name to outputModel's name. A negative status aborts construction
		// before addToMb, so the operation is never registered.
		status=out.setResultName(outputModel.name, true);
		if (status<0) {
			Log.err(this, "IDMPredictionSettings setResultName", status);
			throw new IMException("IDMPredictionSettings setResultName");
		}
		
out.optimizeForTime(true);

		if (bds.getWorkingDirectory() != null ) {
 		  IDMBase.setWorkingDirectory(bds.getWorkingDirectory());
      Log.note(this, "set workdir to "+bds.getWorkingDirectory());
		}

		// The args keep the settings object, so the args and this operation refer to the same
		// native settings.
		args.setSettings(out);
		return out;

	}

	// needed for operation
	void run() { 
    // Unlike the apply operations, run passes no run-parallel flag here.
    m_contents.runSettings(getIDM(),"Predictive Model (Create)"); 
  }

  public PredictionModel getResult() {return outputModel;}

	/**
	 *  get the Dataset associated with this object 
	 */
  public Dataset getDataset() {return trainingData;}

	/**
	 * This value is fixed so that serialized forms stay compatible when the class changes
	 * compatibly.
	 */
	static final long serialVersionUID = -4707311804447844126L;

	public Args getArgs() {
		Log.entry(this, "getArgs");
    // Each getPredType call runs a full native get, and the default branch calls it a second time
    // for the warning.
    switch (getPredType()) {
      case 1: {
		    BuildValuePredictionModelArgs out 
              = new BuildValuePredictionModelArgs(getIDM());
        Log.exit(this, "getArgs");
        return out;
      }
      default:
        Log.warn(this, 
          "Unsupported PredictionModel type: " + getPredType());
        throw new RuntimeException("Unsupported PredictionModel type");
      }
	}

	protected Vector getActiveFields() {
    // This goes through getArgs, so it throws for any type other than 1. The cast relies on
    // BuildValuePredictionModelArgs being a BuildPredictionModelArgs.
    BuildPredictionModelArgs args = (BuildPredictionModelArgs) getArgs();
    return Array.toVector(args.activeFields);
  }

	protected int getPredType() {
    return getPredType(getIDM());
	}

  protected static int getPredType(IDMPredictionSettings settings) {
  
    // The native get fills every holder in one call, so all of them are allocated even though only
    // predType is read.
    IdmInt       predType      = new IdmInt();
    IdmString    inputTable    = new IdmString();
    IdmProxyRef  inputData     = BDSGlue.newIdmProxyRef();
    IdmProxyRef  preparedData  = BDSGlue.newIdmProxyRef();
    Vector       excludedFields= new Vector();
    IdmInt       preparations  = new IdmInt();
    Vector       activeFields  = new Vector();
    Vector       supplementalFields  = new Vector();
    IdmString    requirements = new IdmString();
    IdmProxyRef  setOfCases   = BDSGlue.newIdmProxyRef();
    Vector       classifyFields= new Vector();
    IdmString    iuser        = new IdmString();
    IdmInt       maxPasses     = new IdmInt();
    IdmInt       modelBuildFraction = new IdmInt();
    IdmInt       modelTestFraction= new IdmInt();
    IdmString    outputTable       = new IdmString();
    IdmBoolean   isProportion   = new IdmBoolean();
    IdmBoolean   actualValue  = new IdmBoolean();
    IdmString    resultUPT  = new IdmString();
    IdmString    trainingUPT  = new IdmString();

    int status;
    try {
     status = settings.get(predType, inputTable, 
                inputData, preparedData, excludedFields, preparations, 
                activeFields, supplementalFields, requirements, setOfCases, classifyFields, iuser, maxPasses,
                modelBuildFraction, modelTestFraction, 
                outputTable, isProportion, actualValue, 
                resultUPT, trainingUPT);
        } catch (IdmJniException e) {
          // JNI failures and negative statuses both become IMException. They are logged under
          // thisClass because the method is static and has no instance.
          Log.ex(thisClass, 8, "JNI exception in IDMPredictionSettings get", e);
          throw new IMException("IDMPredictionSettings get [jni]");
        }
      if (status < 0) {
			    Log.err(thisClass, "IDMPredictionSettings get", status);
			    throw new IMException("IDMPredictionSettings get");
	  	}
      // ivValue holds the value that get wrote into predType.
      return predType.ivValue;
    }


	protected void imRename(String newName){
		// Renames through the glue layer, passing both the current name and the new one.
		BDSGlue.renameIDMPredictionSettings(getIDMMiningBase(), getIDM(), name, newName);
	}

  /** 
   * get the IDM object for this name 
   */
	protected IDMPredictionSettings getIDM() {

		return BDSGlue.getIDMPredictionSettings(getIDMMiningBase(), 
	  	  name); 
	}

  // -- IMObject imType() and imDelete() ---------------
  protected int imType() {
    return 13;
  }
  
  protected int imDelete() throws IdmJniException {
    Log.note(this, "imDelete");
    return getIDM().deleteObject();
  }

  protected void delete() {
    Log.entry(this, "delete");
    m_contents.deleteIMObjectFor(this);
    Log.exit(this, "delete");
  }

  // -- protected / private members --------------------

	protected boolean isValidApply(ApplyModelArgs args) {
    // Every args value is accepted.
    return true;
  }

   private Dataset       trainingData;
	private PredictionModel  outputModel;

  public static final String component="core";
  public static final String module="pm";
  /**
   * Serves as the log subject in the static getPredType.
   */
  public static final Class thisClass = BuildPredictionModel.class;
}
