/*
 * Sets up and runs the application of a trained classification model to an input dataset. The
 * constructor records the input and the model, takes a generated settings name, creates the
 * Classification output, and then calls makeSettings to build native classify settings under that
 * name. Only after that does addToMb register the operation. Later calls such as run and imDelete
 * do not hold the settings object; getIDM looks it up again by name and type code, so the name
 * fixed in the constructor must match the stored settings.
 */
package com.ibm.bds.core;

import com.ibm.bds.util.Array;

import java.util.Vector;

import unnamed.BDSGlue;
import unnamed.IDMBase;
import unnamed.IDMClassifySettings;
import unnamed.IDMData;
import unnamed.IDMSettings;
import unnamed.IdmProxyRef;

/**
 * Applies a classification model to an input dataset.
 */
public class ApplyClassificationModel extends ApplyModel {

  public static final String sccsId = "@(#) bdb/src/java/com/ibm/bds/core/ApplyClassificationModel.java, bdbcore, imrm6101tga, imrm61ga2 [1.13 10/12/99 13:38:02]";
  public static final String component = "core";
  public static final String module = "clf";
  
  protected ApplyClassificationModel(BDSMiningBase bds,
                     Dataset input, ClassificationModel inputModel, 
                     ApplyModelArgs aargs) {
    Log.entry(this, "ApplyClassificationModel (ctor)");
    this.inputData =  input;
    this.inputModel = inputModel;

    // The name is assigned before makeSettings because createObject registers the settings under
    // it, and getIDM finds them by it later.
    name = bds.assignSettingsName("cla");
    Log.note(this, 4, 32, "Classification Apply: " + name);

    // The output must exist before makeSettings, which passes its IDM data as the target of the
    // apply.
    outputData = new Classification(bds, this);
    Log.note(this, 4, 32, "Classification Apply output: " + outputData);

    makeSettings(bds, aargs);
    // The flag is read from the args and used later by run.
    this.runParallel = aargs.getRunParallel();

    this.addToMb(bds);

    Log.exit(this, "ApplyClassificationModel (ctor)");
  }

  private IDMSettings makeSettings(BDSMiningBase bds, ApplyModelArgs aargs) {

    Log.entry(this, "makeSettings");

    String [] reference   = aargs.referenceFields;
    String   scoreField   = aargs.scoreField;

    // Active fields come from the trained model, so the apply uses the same inputs the model was
    // built on. The reference fields from the args become the second field vector.
    Vector     active    = inputModel.getActiveFields();
    Log.note(this, 4, 32, "  active fields => " + active);
    Vector classify      = Array.toVector(reference);
    Log.note(this, 4, 32, "  reference fields => " + classify);

    IDMData  idmOutput    = outputData.getIDMData();

    IdmProxyRef proxy    = BDSGlue.newIdmProxyRef();
    // Settings take the model's own classifier type, read inputData, write idmOutput and name
    // inputModel as the model to apply. The created object comes back through proxy.
    int status= IDMClassifySettings.createObject(
      inputModel.getClfType(),     // type
      name,                       // name
      bds.getIDM(), inputData.getIDMData(), new Vector(),
      active, classify, 
      "",
      2,                          // model passes
      inputModel.name,                 // modelName
      idmOutput, 
      scoreField,                 // scoreFieldName
      proxy);
  
    if (status < 0) {
      Log.err(this, "IDMClassifySettings(APPLY) createObject", status);
      throw new IMException("IDMClassifySettings(APPLY) createObject");
    }

    IDMClassifySettings settings = 
        (IDMClassifySettings) BDSGlue.proxyDeref(proxy);

    // The working directory is set through a static IDMBase call, not on this settings object. The
    // call is skipped when the mining base has none.
    if (bds.getWorkingDirectory() != null ) {
      IDMBase.setWorkingDirectory(bds.getWorkingDirectory());
    }

    // Only ApplyClassificationArgs are given the settings object. Plain ApplyModelArgs are read
    // here and not kept.
    if (aargs instanceof ApplyClassificationArgs) {
      ((ApplyClassificationArgs) aargs).setSettings(settings);
    }
    
    Log.exit(this, "makeSettings");
    return settings;
  }

  protected IDMClassifySettings getIDM() {

    // The settings are fetched fresh on each call by name, using the same type code that imType
    // returns, instead of reusing the object built in makeSettings.
    Object obj = BDSGlue.getIDMObject(getIDMMiningBase(), 
         11, name);

  // A missing object raises BDSException, while a failed createObject raises IMException.
  if ( obj == null) {
      Log.err(this, "Error: no IDMClassifySettings named '" +
        name +"'");
      throw new BDSException("no IDMClassifySettings named '" +
        name +"'");
    }

    return (IDMClassifySettings) obj;
  }

  void run() {
    m_contents.runSettings(getIDM(),runParallel,"Apply Model (Classification)");
  }

  public Dataset getResult() {
    return outputData;
  }

  // -- IMObject imType() and imDelete() ---------------
  protected int imType() {
    // This must match the type code used in getIDM's lookup.
    return 11;
  }
  
  protected int imDelete() {
    Log.note(this, "imDelete");
    // imDelete removes the native settings directly; delete goes through the mining base instead.
    return getIDM().deleteObject();
  }

  protected void delete() {
    Log.entry(this, "delete");
    m_contents.deleteIMObjectFor(this);
    Log.exit(this, "delete");
  }

  protected ClassificationModel inputModel;
  protected Classification      outputData;
}
