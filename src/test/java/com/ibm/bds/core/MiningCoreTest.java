/*
 * Exercises the mining core end to end against an in-memory H2 database. Each test gets a fresh
 * connection holding one table in schema bda, a CoreContext whose mining base lives in a JUnit
 * temporary folder, and a Dataset imported from that table. Tests build classify, prediction and
 * apply tasks through the BDSMiningBase. They then check the engine-side objects through BDSGlue
 * lookups and the argument objects rebuilt from engine settings. They also cover renaming,
 * deleting, saving and reopening, and how engine failures surface as exceptions.
 */
package com.ibm.bds.core;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.BDSGlue;
import unnamed.IDMBase;
import unnamed.IDMPredictionSettings;

/** The mining core as its callers use it, through a mining base in a temporary folder. */
public class MiningCoreTest
{
  /**
   * Each test gets its own folder, so a mining base file written by save never carries over to
   * another test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Connection conn;
  private CoreContext ctx;
  private BDSMiningBase mb;
  private Dataset data;

  @Before public void setUp() throws Exception
  {
    // A bare jdbc:h2:mem: URL opens a private unnamed in-memory database for this connection, so
    // the table lives only while conn stays open and tearDown discards it.
    conn = DriverManager.getConnection("jdbc:h2:mem:");
    sql("create schema bda");
    sql("create table bda.acct_sum1 (id int primary key, age int, revenue int, churn char(1))");
    // The base is created before the uniquifier is set and before getMiningBase and importRDBData,
    // which work on that base.
    ctx = open();
    ctx.createMiningBase();
    ctx.setUniquifier("P1");
    mb = ctx.getMiningBase();
    data = ctx.importRDBData("BDA", "bda", "ACCT_SUM1");
  }

  @After public void tearDown() throws Exception { conn.close(); }

  private void sql(String s) throws Exception
  {
    try (Statement st = conn.createStatement()) { st.execute(s); }
  }

  /**
   * Builds a context for mining base proj.1 inside the temporary folder and hands it the shared
   * connection; miningBaseSavedReopenedFoundDeleted calls it again to load the saved base from the
   * same folder.
   */
  private CoreContext open()
  {
    Preferences p = new Preferences();
    p.miningBaseName = "proj.1";
    p.imWorkingDirectory = tmp.getRoot().getPath();
    CoreContext c = new CoreContext(p);
    c.setConnection(conn);
    return c;
  }

  /**
   * CHURN is always the class field; a field name the table lacks, such as NOPE, makes the engine
   * refuse the settings in engineFailuresThrow.
   */
  private static ClassificationArgs clfArgs(String... fields)
  {
    ClassificationArgs a = new ClassificationArgs();
    a.inputFields = fields;
    a.classifyField = "CHURN";
    return a;
  }

  /**
   * AGE predicts REVENUE with at most three passes and a 70/30 build/test split;
   * predictionArgsRebuiltFromSettingsRenamedDeleted expects these values back from the engine
   * settings.
   */
  private static BuildPredictionModelArgs pmArgs()
  {
    BuildPredictionModelArgs a = new BuildPredictionModelArgs();
    a.activeFields = new String[] { "AGE" };
    a.predictField = "REVENUE";
    a.maxPasses = 3;
    a.modelBuildFraction = 70;
    a.modelTestFraction = 30;
    return a;
  }

  /**
   * Generic so that callers keep the subtype they passed in: a subclass such as
   * ApplyPredictionModelArgs, or the plain base class, which applyPrediction uses to get default
   * parameters.
   */
  private static <A extends ApplyModelArgs> A applyArgs(A a, String... reference)
  {
    a.referenceFields = reference;
    a.scoreField = "SCORE";
    return a;
  }

  /**
   * Tests expect a RESULT lookup by the result's name to equal the name of the task that produced
   * it.
   */
  private Object result(String name) { return BDSGlue.getIDMObject(mb.getIDM(), IDMBase.RESULT, name); }

  @Test public void classifyNamesTheModelRunsAndReadsActiveFieldsBack()
  {
    Classify clf = mb.classify(data, clfArgs("AGE", "REVENUE"));
    assertSame(clf, ctx.getObjectIfExists(clf.name));
    // The args hold the very settings object the engine gave the task, not a copy.
    assertSame(clf.getIDM(), clf.getArgs().settings);
    assertEquals(clf.name, result(clf.getResult().name));
    assertEquals(Arrays.asList("AGE", "REVENUE"), clf.getResult().getActiveFields());
    // Deleting drops the engine settings, so getIDM becomes null, and removes the context entry.
    clf.delete();
    assertNull(clf.getIDM());
    assertNull(ctx.getObjectIfExists(clf.name));
  }

  @Test public void predictionArgsRebuiltFromSettingsRenamedDeleted()
  {
    BuildPredictionModel pm = mb.buildPredictionModel(data, pmArgs());
    assertEquals(pm.name, result(pm.getResult().name));
    // getArgs rebuilds the args from the engine settings; for prediction type 1 it yields the
    // value-prediction subclass, whose fields must match pmArgs.
    BuildValuePredictionModelArgs a = (BuildValuePredictionModelArgs) pm.getArgs();
    assertArrayEquals(new String[] { "AGE" }, a.activeFields);
    assertEquals("REVENUE", a.predictField);
    assertEquals(3, a.maxPasses);
    assertEquals(70, a.modelBuildFraction);
    assertEquals(1, pm.getResult().getPredType());
    String old = pm.name;
    // Renaming moves the settings: the old name no longer finds them, and the new name finds the
    // same task.
    pm.setName("Revenue model");
    assertNull(BDSGlue.getIDMPredictionSettings(mb.getIDM(), old));
    assertSame(pm, ctx.getObjectIfExists("Revenue model"));
    assertEquals(Arrays.asList("AGE"), pm.getResult().getActiveFields());
    pm.delete();
    assertNull(pm.getIDM());
  }

  @Test public void applyClassificationMakesAClassification()
  {
    ClassificationModel model = mb.classify(data, clfArgs("AGE")).getResult();
    ApplyClassificationArgs args = applyArgs(new ApplyClassificationArgs(), "ID");
    ApplyClassificationModel ap = mb.applyClassificationModel(data, model, args);
    Dataset out = ap.getResult();
    assertTrue(out instanceof Classification);
    assertEquals(ap.name, result(out.getIDMData().getName()));
    assertSame(ap.getIDM(), args.settings);
    ap.delete();
    assertSame(null, ctx.getObjectIfExists(ap.name));
  }

  @Test public void applyPredictionWithItsArgsOrDefaultParameters()
  {
    PredictionModel model = mb.buildPredictionModel(data, pmArgs()).getResult();
    ApplyPredictionModelArgs own = applyArgs(new ApplyPredictionModelArgs(), "ID");
    ApplyPredictionModel a1 = mb.applyPredictionModel(data, model, own);
    assertTrue(a1.getResult() instanceof Prediction);
    assertEquals(a1.name, result(a1.getResult().getIDMData().getName()));
    assertSame(a1.getIDM(), own.settings);
    // Args of the prediction subtype leave valuePredParameters unset, whereas the plain
    // ApplyModelArgs below get defaults with REGION_NUM first.
    assertNull(a1.getIDM().valuePredParameters);
    ApplyValuePredictionModelArgs back = (ApplyValuePredictionModelArgs) a1.getArgs();
    assertArrayEquals(new String[] { "ID" }, back.referenceFields);
    assertEquals("SCORE", back.scoreField);
    a1.delete();

    ApplyPredictionModel a2 = mb.applyPredictionModel(data, model, applyArgs(new ApplyModelArgs(), "ID"));
    assertEquals("REGION_NUM", a2.getIDM().valuePredParameters[0]);
    // args naming a field the input lacks: the engine refuses the settings
    try {
      // A reference field the input lacks makes the engine's createObject fail, and the failure is
      // reported with this message.
      mb.applyPredictionModel(data, model, applyArgs(new ApplyModelArgs(), "NOPE"));
      fail();
    } catch (IMException e) {
      assertEquals("IDMPredictionSettings(APPLY) createObject", e.getMessage());
    }
  }

  @Test public void miningBaseSavedReopenedFoundDeleted() throws Exception
  {
    // A name is given so that the reopened context can find the dataset by it.
    data.setName("Account Summary");
    Classify clf = mb.classify(data, clfArgs("AGE"));
    // save writes the base to proj.1 in the temporary folder before close, and the next lines
    // check that the file exists.
    ctx.save();
    ctx.close();
    File file = new File(tmp.getRoot(), "proj.1");
    assertTrue(file.exists());

    CoreContext again = open();
    Dataset ds = (Dataset) again.getObjectIfExists("Account Summary");
    // The fields come back in table column order, ID first.
    assertEquals(Arrays.asList("ID", "AGE", "REVENUE", "CHURN"), ds.getIDMData().getFields());
    assertEquals(Arrays.asList("AGE"), ((Classify) again.getObjectIfExists(clf.name)).getActiveFields());
    assertNull(again.getObjectIfExists("Nothing"));
    // After a column is added, underlyingDataChanged refreshes the dataset's field list from the
    // table.
    sql("alter table bda.acct_sum1 add region int");
    ds.underlyingDataChanged();
    assertTrue(ds.getIDMData().getFields().contains("REGION"));

    // Once the base file is deleted, a lookup in a fresh context throws IMException instead of
    // returning null.
    again.deleteMiningBase();
    assertFalse(file.exists());
    try {
      open().getObjectIfExists("Account Summary");
      fail();
    } catch (IMException e) {
    }
  }

  @Test public void engineFailuresThrow()
  {
    // a negative createObject status: nothing is added
    try {
      mb.classify(data, clfArgs("NOPE"));
      fail();
    } catch (IMException e) {
      assertEquals("IDMClassifySettings createObject", e.getMessage());
    }
    // The refused task must not have been registered in the context under the name it would have
    // had.
    assertNull(ctx.getObjectIfExists("clfP12"));

    // settings no longer known by name
    ApplyClassificationModel ap = mb.applyClassificationModel(data, mb.classify(data, clfArgs("AGE")).getResult(),
      applyArgs(new ApplyModelArgs(), "ID"));
    // Once its settings are deleted, running the task can no longer find them by name and throws
    // BDSException.
    ap.delete();
    try {
      ap.run();
      fail();
    } catch (BDSException e) {
    }

    // a prediction type other than 1
    BuildPredictionModel pm = mb.buildPredictionModel(data, pmArgs());
    IDMPredictionSettings s = pm.getIDM();
    // The task's settings are replaced, under the same name, by a type 2 prediction, so getArgs
    // meets a type it does not map and throws.
    s.deleteObject();
    IDMPredictionSettings.createObject(2, pm.name, mb.getIDM(), data.getIDMData(), new Vector(), 0, new Vector(),
      new Vector(), "", null, new Vector(), "", 1, 50, 50, "", false, false, "", "", BDSGlue.newIdmProxyRef());
    try {
      pm.getArgs();
      fail();
    } catch (RuntimeException e) {
      assertEquals("Unsupported PredictionModel type", e.getMessage());
    }

    // the engine's JNI exception (settings deleted under a handle) becomes an IMException
    try {
      // s still refers to the settings deleted above; reading from it raises the engine's JNI
      // error, which getPredType wraps as IMException.
      BuildPredictionModel.getPredType(s);
      fail();
    } catch (IMException e) {
      assertEquals("IDMPredictionSettings get [jni]", e.getMessage());
    }
  }
}
