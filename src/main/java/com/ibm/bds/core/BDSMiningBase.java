package com.ibm.bds.core;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.IDMBase;
import unnamed.IDMSettings;
import unnamed.IdmJniException;

/**
 * A mining base: its objects, the engine's side of it, and the settings names it assigns.
 * Operations are created here for the callers (each runs at once); CoreContext opens and saves it.
 */
public class BDSMiningBase implements Serializable
{
  private final IDMBase idm = new IDMBase();
  private final Vector objects = new Vector();
  private String uniquifier = "";
  private int counter;
  transient String workingDirectory;
  transient Connection connection;

  /** prefix + uniquifier + counter. */
  public String assignSettingsName(String prefix) { return prefix + uniquifier + (++counter); }

  void setUniquifier(String uniquifier) { this.uniquifier = uniquifier; }

  public IDMBase getIDM() { return idm; }

  public String getWorkingDirectory() { return workingDirectory; }

  void add(BDSObject o) { objects.addElement(o); }

  BDSObject find(String name)
  {
    for (Enumeration e = objects.elements(); e.hasMoreElements(); ) {
      BDSObject o = (BDSObject) e.nextElement();
      if (o.name.equals(name)) return o;
    }
    return null;
  }

  void runSettings(IDMSettings settings, String what) { runSettings(settings, false, what); }

  /** Runs the settings in the engine (the stand-in runs each at once); a negative status throws. */
  void runSettings(IDMSettings settings, boolean parallel, String what)
  {
    Object timer = Log.stime(this, what + (parallel ? " (parallel)" : ""));
    int status = settings.run();
    Log.etime(this, what, timer);
    if (status < 0) {
      Log.err(this, what, status);
      throw new IMException(what);
    }
  }

  /** Deletes the operation's engine settings, then the operation. */
  void deleteIMObjectFor(Operation op)
  {
    Log.note(this, "delete " + op.imType() + " " + op.name);
    int status;
    try {
      status = op.imDelete();
    } catch (IdmJniException e) {
      Log.ex(this, 8, "JNI exception deleting " + op.name, e);
      throw new IMException("delete " + op.name + " [jni]");
    }
    if (status < 0) {
      Log.err(this, "delete " + op.name, status);
      throw new IMException("delete " + op.name);
    }
    objects.removeElement(op);
  }

  public Classify classify(Dataset training, ClassificationArgs args)
  {
    Classify op = new Classify(this, training, args);
    op.run();
    return op;
  }

  public BuildPredictionModel buildPredictionModel(Dataset training, BuildPredictionModelArgs args)
  {
    BuildPredictionModel op = new BuildPredictionModel(this, training, args);
    op.run();
    return op;
  }

  public ApplyClassificationModel applyClassificationModel(Dataset input, ClassificationModel model, ApplyModelArgs args)
  {
    ApplyClassificationModel op = new ApplyClassificationModel(this, input, model, args);
    op.run();
    return op;
  }

  public ApplyPredictionModel applyPredictionModel(Dataset input, PredictionModel model, ApplyModelArgs args)
  {
    ApplyPredictionModel op = new ApplyPredictionModel(this, input, model, args);
    op.run();
    return op;
  }
}
