/*
 * Runs one complete map build for a profile. It locks the rule tables, opens commands.log,
 * validates the tag rules and optionally cuts planet files with osmosis. It then analyzes and
 * compiles each region in turn, writes reports and hands the collected image list to the Garmin
 * and Maperitive generators. The lazily created singleton holds the command log writer and stream,
 * and the static execute, logComment and logCommand methods reach them through get(). They
 * therefore write to the log only after generate has opened it. The RelationMapper lives in a
 * field so that getRouter can expose it while regions are being compiled.
 */
package nop.osmc.generator;

import com.seisw.util.geom.Clip;
import com.seisw.util.geom.Poly;
import com.seisw.util.geom.PolyDefault;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import nop.Exec;
import nop.Log;
import nop.ndsc.NDSC;
import nop.net.Downloader;
import nop.osm.OSMElement;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.PlanetFile;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.generator.garmin.GarminInstall;
import nop.osmc.generator.garmin.GarminMapper;
import nop.osmc.generator.relation.RelationMapper;
import nop.osmc.generator.simple.MaperitiveMapper;

public class Mapper {
   /**
    * Fixed ID ceilings per element type; checkMaxIDs compares a highest seen ID against a limit
    * such as these.
    */
   public static final long MAX_NODE_ID =         12000000000L; // 12 Milliarden
   public static final long MAX_WAY_ID =           1200000000L; //  1,2 Milliarden
   public static final long MAX_RELATION_ID =       100000000L; // 100 Millionen

   /**
    * Set by get(); logComment and logCommand call get() first and then use this field directly.
    */
   public static Mapper inst;
   private MapComposer cmp = MapComposer.getInstance();

   /**
    * Batch-style record of every external command, with comments as "rem" lines; stays null until
    * generate opens it, so logging before that is skipped.
    */
   private PrintWriter  commandLog;
   /**
    * Also passed to Exec.exec as the output sink, so process output lands in the same commands.log
    * between the logged commands.
    */
   private FileOutputStream logStream;
   
   /**
    * Created fresh for each generate run, shared with every Analyzer, and set to null once region
    * processing is done.
    */
   private RelationMapper  router;

   private Mapper() {}

   public static Mapper get() {
      if (inst == null)
         inst = new Mapper();
      return inst;
   }

   /**
    * Logs an error when the ID is at or past the limit, or when staticLimit / remaining (integer
    * division) exceeds 10. For example, with a limit of 100,000,000 and a highest ID of
    * 91,000,000, remaining is 9,000,000 and the ratio is 11, so it warns. At 90,000,000 the ratio
    * is exactly 10 and nothing is logged.
    */
   public static void checkMaxIDs(String title, long staticLimit, long highestID) {
      long remaining = staticLimit - highestID;
      if (remaining <= 0L)
         Log.error("Highest ID for " + title + " exeeded: "+highestID);
      else {
         long ratio = (staticLimit / remaining);
         if (ratio > 10)
            Log.error("Highest ID for " + title + " approaching limit: " + highestID);
      }
   }

   /**
    * Returns true only if every enabled stage succeeded. Each stage runs only while ok is still
    * true, so the first failure skips all later stages.
    */
   public boolean generate(Profile p) {
      Log.log(1, "Starting map generation");
      long totalTime = System.currentTimeMillis();
      
      GarminMapper garmin = new GarminMapper();

      cmp.setText("Start");
      cmp.setGeneratorStatus(true);
      p.readRegions();
      p.readOutline();

      Dir.checkDirs();
      boolean ok = true;
      // Rule and icon tables stay read-only until the end of the try block, so edits cannot change
      // the rules mid-run.
      MapComposer.mr.setEditable(false); // Keine Änderung der Regeln bei der Kartenerzeugung
      MapComposer.mi.setEditable(false);
      try {
         // A new FileOutputStream without the append flag truncates commands.log, so the log only
         // ever shows the current run.
         logStream  = new FileOutputStream(Dir.getDataFile("commands.log"));
         commandLog = new PrintWriter(logStream);
         // The result of checkMapsource decides whether generation proceeds, but the uninstall
         // runs whatever that result is.
         if (p.generateGarmin && p.baseCamp) {
            GarminInstall garminInstall = GarminInstall.getInstance();
            ok = garminInstall.checkMapsource(p);
            garminInstall.uninstallMapSource(p);
         }
         
         if (ok) {
            NDSC.save();
            Statistics.reset(p);
            // The tag filter stays on through analysis and compilation and is switched off again
            // before the output generators run.
            OSMElement.setTagFilterEnabled(true); // Aktiviert Filter
            ok = checkTagFilters();

            if (ok) {
               // Set as JVM-wide system properties, so they apply to the later region and planet
               // downloads; the port defaults to 8080.
               String proxy = NDSC.config.get("proxyUrl");
               if (proxy != null && proxy.length() > 0) {
                  Log.log(2, "Initializing proxy");
                  System.setProperty("proxyHost", proxy);
                  System.setProperty("proxyPort", NDSC.config.get("proxyPort","8080"));
               }
            }
            
            MapComposer.rg.clearFilter();
            Reporter report = new Reporter();

            router = new RelationMapper(report);
            RegionMapper region = new RegionMapper(this, report, p);

            // With CREATE the polygon file is only written here; cutSourceFile clips by polygon
            // only under USE, so this run still cuts by bounding boxes.
            if (ok && p.fetchData) {
               if (p.cutPolygon.equals(Profile.PolygonJob.CREATE))
                  createCutPolygon(p);
               
               if (!p.cutData.isEmpty() || !p.downloadPlanet.isEmpty()) {
                  cmp.setText("Schneide lokale OSM-Dateien");
                  ok = cutSourceFile(p);
               }
            }

            ArrayList<String> images = new ArrayList<String>();
            ArrayList<Region> regions = new ArrayList<Region>();

            if (ok) {
               regions = p.getRegions();

               File additionalFile = null;
               // Paths of five characters or fewer count as "no additional data"; a path that does
               // not exist is logged and dropped, and regions are processed without it.
               if (p.additionalData.length()>5) {
                  additionalFile = new File(p.additionalData);
                  if (!additionalFile.exists()) {
                     Log.error("Additional data not found " + additionalFile.getPath());
                     additionalFile = null;
                  }
               }

               report.start(!p.processData.isEmpty());
               // For each region: optional download, then input lookup (which may add to images),
               // analysis and compilation; the loop stops after the first failing region.
               for (Region reg : regions) {
                  Log.log(1, "Starting region "+reg.name);

                  if (p.fetchData && !p.downloadData.isEmpty())
                     region.downloadRegion(reg, p, cmp); // Eventuell downloaded

                  if (!p.processData.isEmpty()) {
                     // A null input file skips the region without clearing ok, so the loop moves
                     // on to the next region.
                     File inputFile = region.getInputFile(reg, images, p, cmp);

                     if (inputFile != null) {
                        long timeStart = System.currentTimeMillis();
                        Analyzer analyzer = new Analyzer(router);
                        
                        cmp.setText("Analysiere Daten für "+reg.name);

                        ok = analyzer.analyze(inputFile, reg, p);
                        System.out.println("Time for analysis "+(System.currentTimeMillis()-timeStart)/1000+" sec");
                        if (ok) {
                           NDSC.save();

                           cmp.setText("Daten bearbeiten für "+reg.name);
                           MapComposer.rt.setEditable(false); // Keine Änderung der Regeln, solange die Kartenerzeugung läuft
                           router.startRegion(reg);
                           // GEOMETRY ID generation is bracketed around readMapData only.
                           IDGenerator.get().start(IDGenerator.GEOMETRY);

                           timeStart = System.currentTimeMillis();
                           
                           ok = region.readMapData(reg, inputFile, additionalFile, images, analyzer.getIndex(), analyzer.getClusters(), p);
                           IDGenerator.get().end(IDGenerator.GEOMETRY);
                           System.out.println("Time for compilation "+(System.currentTimeMillis()-timeStart)/1000+" sec");
                           MapComposer.rt.setEditable(true);
                        }
                     }
                  }
                  Log.log(2, "Finished region "+reg.name);
                  // Region data goes out of scope at this point, so collection here frees memory
                  // before the next region loads.
                  System.gc();
                  if (!ok)
                     break;
               }
               report.end();
            }

            // Statistics are saved even after a failed region; only report creation depends on ok.
            Statistics.save();

            if (ok && p.createReport) {
               cmp.setText("Reports werden erstellt.");
               report.createReports(true);
            }

            // From here on getRouter returns null.
            router = null;
            region = null;
            OSMElement.setTagFilterEnabled(false); // Deaktiviert Filter

            // Output generators are chained on ok, so a Garmin failure also skips Maperitive.
            if (p.generateGarmin && ok) {
               ok = garmin.generate(cmp, images, p);
            }

            if (p.generateKosmos && ok) {
            	MaperitiveMapper maperitive = new MaperitiveMapper();
            	ok = maperitive.generate(cmp, images, p);
            }

            if (p.generateMapnik && ok) {
               // Noop
            }
            MapComposer.rt.setEditable(true);
         }
         MapComposer.mr.setEditable(true);
         MapComposer.mi.setEditable(true);
         Log.log(1, "Generation finished");
         commandLog.close();
         NDSC.save();
         if (ok) {
        	 // Elapsed seconds, for example 90 gives "90 Sekunden"; 150 is at least 120, so 150/60
        	 // = 2 "Minuten" (truncated).
        	 totalTime = (System.currentTimeMillis() - totalTime) / 1000;
        	 if (totalTime < 120)
        		 cmp.setText("Fertig nach " + totalTime + " Sekunden.");
        	 else {
        		 totalTime /= 60;
        		 cmp.setText("Fertig nach " + totalTime + " Minuten.");
        	 }
         }
         else
            cmp.setText("Fehler - Bitte Logfenster und commands.log prüfen.");
      } catch (Exception e) {
         Log.log("Main loop", e);
         ok = false;
      } finally {
         Toolkit.getDefaultToolkit().beep();
         cmp.setGeneratorStatus(false);
      }

      if (ok && p.postProcess.length()>0) {
         // Started through the Windows command shell with "start", only after a fully successful
         // run.
         String[] cmd = new String[] { "cmd", "/C", "start", p.postProcess };
         execute("Final batchfile "+p.postProcess, cmd, true);
      }

      if (p.autoExit && ok)
         NDSC.exit();

      System.gc();
      Toolkit.getDefaultToolkit().beep();
      return ok;
   }

   /**
    * Makes three passes and logs every conflict instead of stopping at the first. Active render
    * rules must not target ignored or keep tags. Conversion rules for nodes or ways must not match
    * ignored tags. Tag-setting conversion actions must set a non-ignored tag that has a render
    * rule for each element kind they serve, and actions linked to a rule must point to an active
    * one.
    */
   private boolean checkTagFilters() {
      boolean ok = true; 
      
      OSMMapper mp = new OSMMapper();
      
      MapComposer.mr.setFilter("active",true);
      // Cursor style: goTop returns the first record and skip the next one, until eof.
      MapRule rule = MapComposer.mr.goTop();
      while (!MapComposer.mr.eof()) {
         if (OSMElement.tagIsIgnored(rule.tag, rule.value)) {
            Log.error("Renderregel für ignoriertes Tag " + rule.tag + "=" + rule.value);
            ok = false;
         }
         if (mp.isKeepTag(rule.tag)) {
            Log.error("Renderregel für Durchreiche-Tag " + rule.tag + "=" + rule.value);
            ok = false;
         }
         rule = MapComposer.mr.skip();
      }
      
      MapComposer.cr.clearFilter();
      ConvertRule conv = MapComposer.cr.goTop();
      while (!MapComposer.cr.eof()) {
         // Rules without a linked conversion, or whose conversion serves neither nodes nor ways,
         // are not checked.
         Conversion c = (Conversion)conv.conversion.getRecord();
         if (c != null && (c.forNode || c.forWay)) {
            if (OSMElement.tagIsIgnored(conv.tag)) {
               Log.error("Ersetzungsregel " + c.name + " verwendet ignoriertes Tag " + conv.tag + ": " + conv.value);
               ok = false;
            }
         }
         conv = MapComposer.cr.skip();
      }
      
      MapComposer.ca.clearFilter();
      MapComposer.mr.clearFilter();
      ConvertAction action = MapComposer.ca.goTop();
      while (!MapComposer.ca.eof()) {
         Conversion c = (Conversion)action.conversion.getRecord();
         if (c != null && (c.forNode || c.forWay)) {
            if (ConvertAction.Type.setsTag(action.action.getID())) {
               if (OSMElement.tagIsIgnored(action.tag)) {
                  Log.error("Ersetzungsaktion " + c.name + " verwendet ignoriertes Tag " + action.tag + ": " + action.value);
                  ok = false;
               }
               else {
                  if (c.forNode) {
                     if (MapRule.find(true, action.tag, action.value) == null) {
                        Log.error("Ersetzungsaktion " + c.name + " für Punkte setzt das Tag " + action.tag + ": " + action.value + " ohne passende Renderregel");
                        ok = false;
                     }
                  }
                  if (c.forWay) {
                     if (MapRule.find(false, action.tag, action.value) == null) {
                        Log.error("Ersetzungsaktion " + c.name + " für Wege/Flächen setzt das Tag " + action.tag + ": " + action.value + " ohne passende Renderregel");
                        ok = false;
                     }
                  }
               }
            }
            if (ConvertAction.Type.hasRule(action.action.getID())) {
               MapRule actionRule = (MapRule)action.rule.getRecord();
               if (!actionRule.active) {
                  Log.error("Renderregel für Ersetzungsaktion " + c.name + " ist nicht aktiv.");
                  ok = false;
               }
            }
         }
         action = MapComposer.ca.skip();
      }
      return ok;
   }

   /**
    * Erzeugt ein Polygon mit den Regionsbereichen des Profils
    * 
    * @return Erfolgreich?
    */
   private boolean createCutPolygon(Profile p) {
      // Polygon names shorter than three characters are rejected before any geometry is built.
      if (p.cuttingPolygon.length() < 3) {
         Log.error("no name for polygon file");
         return false;
      }
      // Each region box grows by 0.1 degrees on every side, e.g. lon 8..9 and lat 47..48 become
      // 7.9..9.1 and 46.9..48.1; overlapping boxes merge in the union.
      float border = 0.1f;
      Poly result = new PolyDefault();
      for (Region reg : p.getRegions()) {
         PolyDefault poly = new PolyDefault();
         
         poly.add(reg.lonMin - border, reg.latMin - border);
         poly.add(reg.lonMin - border, reg.latMax + border);
         poly.add(reg.lonMax + border, reg.latMax + border);
         poly.add(reg.lonMax + border, reg.latMin - border);
         result = Clip.union(result, poly);
      }
      if (result.isEmpty()) {
         Log.error("Empty polygon");
         return false;
      }
      try {
         // Writes two files. The first has the polygon name, one section per inner polygon with
         // tab-indented "lon lat" lines, END after each section and a final END. The ".txt" file
         // holds the same corners separated by spaces.
         PrintWriter out = new PrintWriter(new FileOutputStream(Dir.getInputFile(p.cuttingPolygon)));
         PrintWriter shp = new PrintWriter(new FileOutputStream(Dir.getInputFile(p.cuttingPolygon+".txt")));
         out.println(p.cuttingPolygon);
         int polyCount = result.getNumInnerPoly();
         for (int i=0; i<polyCount; i++) {
            out.println("polygon"+i);
            shp.print("polygon"+i+" ");
            Poly poly = result.getInnerPoly(i);
            int pointCount = poly.getNumPoints();
            for (int j=0; j<pointCount; j++) {
               writeCorner(out, poly.getX(j), poly.getY(j), true);
               writeCorner(shp, poly.getX(j), poly.getY(j), false);
            }
            out.println("END");
            shp.println("END");
         }
         out.println("END");
         shp.println("END");
         out.close();
         shp.close();
      } catch (Exception e) {
         Log.log("writing polygon boundary file", e);
         return false;
      }
      return true;
   }
   /**
    * Rounds to three decimals, e.g. 8.12345 gives round(8123.45)/1000 = 8.123. Tab mode writes
    * "\t8.123\t47.5", the other mode writes "8.123 47.5".
    */
   private void writeCorner(PrintWriter out, double lon, double lat, boolean tab) {
      if (tab)
         out.print("\t");
      out.print(Math.round(lon*1000.0)/1000.0);
      if (tab)
         out.print("\t");
      else
         out.print(" ");
      out.println(Math.round(lat*1000.0)/1000.0);
   }
   
   /**
    * Laedt bei Bedarf Planetfiles herunter und schneidet die Regionen mit osmosis aus
    */
   private boolean cutSourceFile(Profile p) {
      // Maps each source planet file to the split regions cut from it, so osmosis reads each
      // planet once and writes all of its regions.
      HashMap<File, ArrayList<Region>> commands = new HashMap<File, ArrayList<Region>>();
      HashSet<File> downloads = new HashSet<File>();

      Log.log(2, "Checking for local data files.");
      for (Region reg : p.getRegions()) {
         if (reg.inputType.getID()==Region.InputType.SPLIT) {
            PlanetFile planet = (PlanetFile) reg.planet.getRecord();
            if (planet == null) {
               Log.error("Fehlendes Planetfile für Region " + reg.name);
               return false;
            }
            File src = planet.getSourceFile();
            // Cutoff timestamp reg.interval days before now; with an interval of 7 it is now minus
            // 604,800,000 ms.
            long updateInterval = System.currentTimeMillis() - reg.interval * 24L * 3600L * 1000L;
            File dst = reg.getInputFile();

            // && binds tighter than ||: always download under ALWAYS, otherwise only under NEEDED
            // when the planet is missing or older than the cutoff.
            boolean willDownload = p.downloadPlanet.getID() == Profile.Job.ALWAYS || p.downloadPlanet.getID() == Profile.Job.NEEDED && 
               (!src.exists() || src.lastModified() < updateInterval);

            if (willDownload) {
               downloads.add(src);
            }

            // A region is cut when its planet is downloaded, or when requiresUpdate finds its
            // output stale or invalid.
            if (willDownload || requiresUpdate(p, src, dst, reg.interval)) {
               ArrayList<Region> planets = commands.get(src);
               if (planets==null)
                  planets = new ArrayList<Region>();
               planets.add(reg);
               commands.put(src, planets);
            }
         }
      }

      if (!p.downloadPlanet.isEmpty() && !downloads.isEmpty()) {
         cmp.setText("Planetfiles werden heruntergeladen");
         Downloader downloader = new Downloader(1);

         // Laedt die Datei jedes Mal komplett herunter
         for (File file : downloads) {
            // Each file in downloads also has an entry in commands, so the first region's
            // PlanetFile supplies the URL and the size refreshed online just before.
            PlanetFile pf = (PlanetFile)commands.get(file).get(0).planet.getRecord();
            pf.updateOnlineSize();
            downloader.start(new PlanetDownloadJob(file, pf.url, pf.size));
         }
         // complete() is called after every download job has been started and before any cutting
         // begins.
         downloader.complete();
      }

      boolean ok = true;
      if (!p.cutData.isEmpty()) {
         File app = new File(getApplication("osmosisPath"));
         
         String[] cmdBase;
         // A jar is run through java with a classpath of the jar plus lib/default, or the jar's
         // own folder if that is missing. The heap is at least 512 MB, e.g. javaMaxMem 256 still
         // gives -Xmx512M.
         if (app.getName().endsWith(".jar")) {
            File lib = new File(app.getParent(), "lib/default");
            if (!lib.exists())
               lib = app.getParentFile();
            if (!lib.exists()) {
               Log.error("Osmosis libraries not found.");
               return false;
            }
            cmdBase = new String[]{"java", "-Xmx" + Math.max(512, NDSC.config.getInt("javaMaxMem", 512)) + "M", "-cp", buildClassPath(app, lib), "org.openstreetmap.osmosis.core.Osmosis"};
         }
         else
            cmdBase = new String[]{app.getPath()};

         for (Map.Entry<File, ArrayList<Region>> entry : commands.entrySet()) {
            cmp.setText(entry.getKey().getName() + " wird geschnitten.");
            if (p.storeDate)
               MapComposer.getInstance().storeDate(entry.getKey().lastModified());

            ArrayList<String> command = new ArrayList<String>();

            append(command, cmdBase);
            // Paths ending in "pbf" use the binary reader; every other path uses the XML reader.
            append(command, new String[]{entry.getKey().getPath().endsWith("pbf")?"--read-bin":"--fast-read-xml-0.6", "file="+entry.getKey().getPath()});

            // With several regions, --tee splits the stream into one branch per region, each
            // ending in its own --write-pbf.
            if (entry.getValue().size()>1)
               append(command, new String[]{"--tee", "outputCount="+Integer.toString(entry.getValue().size())});

            for (Region reg : entry.getValue()) {
               // The polygon is used only under USE with a name longer than three characters;
               // otherwise the region's lat/lon box clips the data.
               if (p.cutPolygon.equals(Profile.PolygonJob.USE) && p.cuttingPolygon.length()>3)
                  append(command, new String[] {"--bounding-polygon", "file="+Dir.getInputFile(p.cuttingPolygon).getPath(), "clipIncompleteEntities=yes", 
                     "--write-pbf", "file="+reg.getInputFile().getPath(), "omitmetadata=true"});
               else
                  append(command, new String[] {"--bounding-box", "bottom="+reg.latMin, "left="+reg.lonMin, "top="+reg.latMax, "right="+reg.lonMax, "clipIncompleteEntities=yes", 
                     "--write-pbf", "file="+reg.getInputFile().getPath(), "omitmetadata=true"});
            }

            String[] cmd  = new String[command.size()];
            for (int i=0; i<command.size(); i++)
               cmd[i] = command.get(i);

            logComment("Cutting data with osmosis");

            // The first failing osmosis run stops cutting the remaining planets and makes the
            // method return false.
            if (!execute("osmosis", cmd, true)) {
               ok = false;
               break;
            }
         }
      }
      return ok;
   }
   
   /**
    * Joins the application path and every entry in lib with ";" on Windows and ":" elsewhere, e.g.
    * "osmosis.jar;lib/default/a.jar".
    */
   private String buildClassPath(File app, File lib) {
      StringBuilder cp = new StringBuilder();
      cp.append(app.getPath());
      
      String sep = ";";
      if (!Exec.isWindows())
         sep = ":";
      
      File[] list = lib.listFiles();
      for (File file : list) {
         cp.append(sep);
         cp.append(file.getPath());
      }
      return cp.toString();
   }

   private void append(ArrayList<String> cmd, String[] cmdBase) {
      for (int i=0; i<cmdBase.length; i++)
         cmd.add(cmdBase[i]);
   }

   public static boolean execute(String name, String[] cmd, boolean reportError) {
      return execute(name, cmd, Dir.getDataFile(""), reportError);
   }
   /**
    * Success means exit code 0; reportError only controls whether a failure is logged as an error,
    * not the return value.
    */
   public static boolean execute(String name, String[] cmd, File dir, boolean reportError) {
      Mapper.logCommand(cmd);
      Log.log(2, "calling " + name);
      boolean ok = Exec.exec(cmd, dir, true, null, get().logStream) == 0;
      if (ok)
         Log.log(2, name + " done");
      else if (reportError)
         Log.error(name + " call failed!");
      return ok;
   }

   /**
    * Drops null entries and then appends the images, e.g. ["a", null, "b"] with ["x.img"] gives
    * ["a", "b", "x.img"].
    */
   public static String[] appendFiles(String[] cmdIn, ArrayList<String> images) {
      int cnt = 0;
      for (int i=0; i<cmdIn.length; i++)
         if (cmdIn[i] != null)
            cnt++;
      String[] cmd = new String[cnt + (images == null ? 0 : images.size())];
      int d = 0;
      for (int i=0; i<cmdIn.length; i++) {
         if (cmdIn[i] != null)
            cmd[d++] = cmdIn[i];
      }
      if (images != null) {
         for (String image : images)
            cmd[d++] = image;
      }
      return cmd;
   }
   public static void logComment(String comment) {
      Log.log(2, comment);
      if (get().commandLog == null)
         return;
      get().commandLog.println();
      // The "rem " prefix makes the line a comment in batch syntax.
      inst.commandLog.print("rem ");
      inst.commandLog.println(comment);
   }
   /**
    * Writes a blank line, the arguments joined by spaces and two line breaks, then flushes so the
    * text lands before the output of the process it precedes.
    */
   public static void logCommand(String[] cmd) {
      if (get().commandLog == null)
         return;
      get().commandLog.println();
      for (int i=0; i<cmd.length; i++) {
         inst.commandLog.print(cmd[i]);
         inst.commandLog.print(" ");
      }
      inst.commandLog.println();
      inst.commandLog.println();
      inst.commandLog.flush();
   }

   /**
    * A path counts as valid when it has more than three characters and exists. An invalid path is
    * logged but still returned, so callers may receive null or a missing path.
    */
   public static String getApplication(String name) {
      String app = NDSC.config.get(name);
      if (app != null && app.length()>3 && new File(app).exists())
         return app;
      Log.error("Application path not valid: "+app);
      return app;
   }

   private boolean requiresUpdate(Profile p, File src, File dst, long interval) {
      // Cut again when the output is invalid, the source is missing or newer than the output, or
      // cutData is ALWAYS.
      return fileInvalid(dst) || !src.exists() || src.lastModified() > dst.lastModified() || p.cutData.getID() == Profile.Job.ALWAYS;
   }

   public static boolean fileInvalid(File checkData) {
      // Files under 100 bytes count as invalid; fileInvalidKeepEmpty uses 70 bytes, so files of 70
      // to 99 bytes pass it but fail this check.
      return !checkData.exists() || checkData.length() < 100;
   }
   public static boolean fileInvalidKeepEmpty(File checkData) {
      return !checkData.exists() || checkData.length() < 70;
   }

   /**
    * Null before the first generate run and after region processing ends.
    */
   public RelationMapper getRouter() {
      return router;
   }
}
