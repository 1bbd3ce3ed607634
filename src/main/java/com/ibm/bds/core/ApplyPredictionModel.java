/*
 * Applies a trained prediction model to an input dataset and produces a Prediction output. The
 * constructor first checks the args with the model's isValidApply. It then takes a generated name,
 * builds the output, and calls makeSettings to create native prediction settings under that name
 * before addToMb registers the operation. When the args are not ApplyPredictionModelArgs,
 * makeSettings also applies default value-prediction parameters. getArgs, run and imDelete all
 * fetch the settings anew by name through getIDM, and getArgs can rebuild an args object only for
 * prediction type 1.
 */
package com.ibm.bds.core;

import com.ibm.bds.util.Array;

import java.util.Vector;

import unnamed.BDSGlue;
import unnamed.IDMBase;
import unnamed.IDMData;
import unnamed.IDMPredictionSettings;
import unnamed.IDMSettings;
import unnamed.IdmJniException;
import unnamed.IdmProxyRef;

/**
 * Apply a PredictionModel to the inputData and produce outputData.
 */
public class ApplyPredictionModel extends ApplyModel {

  static public String ApplyPredictionModel_sccsId="@(#) bdb/src/java/com/ibm/bds/core/ApplyPredictionModel.java, bdbcore, imrm6101tga, imrm61ga2 [1.14 10/12/99 13:38:03]";
  protected ApplyPredictionModel(BDSMiningBase bds,
				 Dataset input, PredictionModel inputModel, 
				 ApplyModelArgs aargs) {
    inputData =  input;
    this.inputModel = inputModel;

    // The args are rejected before any name is assigned or native object created, so a failed
    // check leaves nothing registered.
    if (!inputModel.isValidApply(aargs)) {
      Log.err(this, "Illegal Argument " + aargs);
      throw new IllegalArgumentException();
    }

    name = bds.assignSettingsName("pma");
    Log.note("core", 32613, "Prediction Apply ["+name+"]", "input: "+inputData, "model: ["+inputModel.name+"]");

    // The output is created before makeSettings because its IDM data is the target passed to
    // createObject.
    outputData = new Prediction(bds, this);
    Log.note("core", 32628, "output: "+outputData);

    makeSettings(bds, aargs);
    this.runParallel = aargs.getRunParallel();
    
    this.addToMb(bds);

  }

  private IDMSettings makeSettings(BDSMiningBase bds, ApplyModelArgs aargs) {

    String [] reference   = aargs.referenceFields;
    String   scoreField   = aargs.scoreField;
    // The settings take the model's own prediction type, read from the model and not from the
    // args.
    int modelType         =inputModel.getPredType();
    
    IdmProxyRef proxy    = BDSGlue.newIdmProxyRef();
    IDMData    idmInput  = inputData.getIDMData();
    Vector     active    = inputModel.getActiveFields();
    Vector  predictedField=Array.toVector(reference);

    Log.note("core", 32638, "score: "+scoreField, "reference: "+predictedField, "active: "+active);

    IDMData  idmOutput    = outputData.getIDMData();

   // Reference fields are passed as the predicted-field vector, and inputModel.name names the
   // model to apply. A negative status means failure, in which case the proxy is never
   // dereferenced.
   int status = IDMPredictionSettings.createObject( 
				   modelType, name,
				   bds.getIDM(), idmInput,
				   new Vector(), // WITHCASES
				   2,
				   active,
				   new Vector(),
				   "",
				   idmOutput,
				   predictedField,
				   scoreField, 1, 2, 2,

				   inputModel.name,
				   false,  // not isProportion
				   false,  // actualValue
				   "",
				   "",	// no UPT
				   proxy);

    if (status < 0) {
      Log.err(this, "IDMPredictionSettings(APPLY) createObject", status);
      // The extra note records the score, reference and active fields, so a failed create can be
      // traced to the fields involved.
      Log.note(this, 8, "score: "+scoreField+"reference: "+predictedField+"active: "+active);
      throw new IMException("IDMPredictionSettings(APPLY) createObject");
    }

    IDMPredictionSettings settings = 
        (IDMPredictionSettings) BDSGlue.proxyDeref(proxy);

    // This uses the same static working-directory step as the classification apply and is skipped
    // when the mining base has none.
    if (bds.getWorkingDirectory() != null ) {
      IDMBase.setWorkingDirectory(bds.getWorkingDirectory());
    }

    // Typed args take over the settings. Otherwise the settings get fixed value-prediction
    // defaults, and that second native call has its own failure check.
    if (aargs instanceof ApplyPredictionModelArgs) {
      ((ApplyPredictionModelArgs) aargs).setSettings(settings);
    }else {
      // no specific args: use default value prediction parameters
       status = settings.setValuePredParameters("REGION_NUM", 1,100, 1, 1.0, new Vector());
       if (status < 0) {
        Log.err(this, "IDMPredictionSettings(APPLY) setValuePredParameters", status);
        Log.note(this, 8, "score: "+scoreField+"reference: "+predictedField+"active: "+active);
        throw new IMException("IDMPredictionSettings(APPLY) setValuePredParameters");
       }
    }

    return settings;
  }

  public Args getArgs() {

    // at this point, there's not enough information. We have to see what kind of model
    // works with this object.
    IDMPredictionSettings settings = getIDM();
    
    Log.entry(this, "getArgs");
    // getPredType reads the type back from the native settings. Only type 1 maps to an args class;
    // any other value throws, and Log.exit is not reached.
    switch (BuildPredictionModel.getPredType(settings)) {
      case 1: {
	ApplyValuePredictionModelArgs out = 
	      new ApplyValuePredictionModelArgs(settings);
	Log.exit(this, "getArgs");
	return out;
      }
	default : throw new RuntimeException("Unsupported PredictionModel type");
    }
  }

  protected IDMPredictionSettings getIDM() {
    // Looks the settings up by the name assigned in the constructor on every call.
    return BDSGlue.getIDMPredictionSettings(getIDMMiningBase(),  name);
  }

  void run() {
    m_contents.runSettings(getIDM(),runParallel,"Apply Model (Prediction)");
  }

  /**
   *  get the Dataset associated with this object
   */
  public Dataset getDataset() {
    // getDataset and getResult both return the output prediction, not the input dataset.
    return outputData;
  }

  public Dataset getResult() {
    return outputData;
  }

  public Model getModel() {
    return inputModel;
  }

  protected int imType() {
    // This is the same type code that BuildPredictionModel.imType returns.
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

// PROTECTED MEMBERS
  protected PredictionModel inputModel;
  protected Prediction      outputData;
}
