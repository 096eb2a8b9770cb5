package downloader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syvavo.DbgPortSyvavo;
import syvavo.ISyvavo;

public class FastDownloader {

  private static final String VERSION = "v0.9_devel4";
  private static final DecimalFormat df = new DecimalFormat("0.00");

  /**
   * Options are matched case-insensitively, and an unknown "--" option stops before anything is
   * touched. All other arguments are positional.
   */
  public static void main(String[] args) {

    Options options = new Options();

    List<String> positional = new ArrayList<>();
    for (String s: args) {
      String sl = s.toLowerCase();
      if (sl.startsWith("--")) {
        if (sl.equals("--nokvb")) {
            // accepted and ignored
        } else if (sl.equals("--noreboot")) {
          options.reboot = false;
        } else if (sl.equals("--fulldownload")) {
          options.fulldownload = true;
        } else if (sl.equals("--local")) {
          options.local = true;
        } else if (sl.equals("--iec")) {
          options.downloadiec = true;
        } else if (sl.equals("--config")) {
          options.downloadconfig = true;
        } else if (sl.equals("--view")) {
          options.downloadview = true;
        } else if (sl.equals("--odc")) {
          options.downloadodc = true;
        } else if (sl.equals("--")) {
          // accepted and ignored
        } else {
          System.out.println("unknown option: '" + s + "'");
          return;
        }
      } else {
        positional.add(s);
      }
    }

    System.out.println("obd Fast downloader " + VERSION);
    String targetIp;
    String root;
    // One positional argument means the target only, with the current directory as the source. Any
    // other count prints the usage text.
    if (positional.size() == 1){
      // only the IP address suffices
      targetIp = positional.get(0);
      root = ".";
    }else if (positional.size() == 2){
      targetIp = positional.get(0);
      root = positional.get(1);
    }else{
      System.out.println("usage:");
      System.out.println("fastdownloader [options] target_IP/target_dir [source_directory]");
      System.out.println("if source_directory is not given the current directory will be used");
      System.out.println("options:");
      System.out.println("--local          download to a local directory instead of connecting to a controller");
      System.out.println("--noreboot       do not reboot the controller after downloading");
      System.out.println("--fulldownload   redownload all files, not only changed files");
      System.out.println("--iec --config --view --odc   select files to download, if none of this arguments is given iec is downloaded");
      return;
    }

    positional = null;
    IDownloader downloader;
    ISyvavo syvavo;
    // Each target gets its own hash file, so every controller keeps its own record of what it
    // already holds.
    if (options.local){
      downloader = new LocalDownloader();
      syvavo = null;
      options.hashesName = "download_hashes_local.txt";
    }else{
      downloader = new FtpDownloader();
      syvavo = new DbgPortSyvavo();
      options.hashesName = "download_hashes_" + targetIp + ".txt";
    }

    FastDownloader fdl = new FastDownloader();
    fdl.downloadAndRestart(downloader, syvavo, targetIp, root, options);
  }

  private Options options;

  private List<Pattern> ignoresPatterns = new ArrayList<>();

  // read the ignore file in the source folder
  // the ignorefile contains lines with a path component, if the path component matches the
  // file is not downloaded
  protected void parseignores(String root) {
    try {
      BufferedReader reader = new BufferedReader(new FileReader(new File(root,
          options.ignoresName)));

      String line = reader.readLine();
      while (line != null) {
        line = line.trim(); // allow white space
        // Each pattern is anchored at the start of the relative file path and matches the whole
        // path or a folder followed by "/" and more text. "*" also matches across slashes, and
        // other regex characters such as "." stay active.
        if (line.startsWith("#")) {
          // comment
        } else {
          // convert glob to regex (very simple method)
          line = "\\A" + line.replace("*", ".*") + "(/.*)?";
          // handles simple ignore patterns like:
          // System/extensions/fum/firmwares/A01-02_R_0003.ful
          // System/extensions/fum/*/A01-02_R*
          ignoresPatterns.add(Pattern.compile(line, Pattern.CASE_INSENSITIVE));
        }
        line = reader.readLine();
      }

      reader.close();
    } catch (Exception e) {
      // A missing or unreadable ignore file is not fatal. Patterns read before a failure stay in
      // effect.
      System.out.println("could not read " + options.ignoresName
          + " -> no files will be ignored");
    }
  }

  // check whether the file is in the ignore list and mark it as ignored
  protected void checkIgnored(FileAndHash fileAndHash, String filename) {
    // A full match is required. The first matching pattern sets the flag, and nothing here ever
    // clears it.
    for (Pattern pattern : ignoresPatterns) {
      Matcher m = pattern.matcher(filename);
      if (m.matches()) {
        fileAndHash.ignored = true;
        return;
      }
    }
    assert !fileAndHash.ignored;
  }

  // read the hashes file from the source folder
  protected List<FileAndHash> readHashes(String root) {
    List<FileAndHash> knownfiles = new ArrayList<FileAndHash>();
    // With --fulldownload the list starts empty, so every file counts as new and is uploaded.
    if (options.fulldownload) {
      System.out.println("redownloading everything");
    } else {
      try {
        // read all hashes from the download_hashes_-file into a list
        BufferedReader reader = new BufferedReader(new FileReader(new File(root,
            options.hashesName)));
        String line = reader.readLine();
        while (line != null) {
          // format:
          // hash<space>localpath<tab>remotepath<tab>name
          // example:
          // aa46f8634c3915fab3928998188f511e8b574718 Source/IMM/AddFilesForExecutableSystem/workspace/data/sequence	/workspace/data/sequence	begin.seq
          int space = line.indexOf(' ');
          // The tabs are searched after the space, so the hash cannot contain them. The name takes
          // the rest of the line and may contain further tabs.
          int tab1 = line.indexOf('\t', space + 1);
          int tab2 = line.indexOf('\t', tab1 + 1);
          // Lines missing the space or either tab are skipped without notice.
          if ((space == -1) || (tab1 == -1) || (tab2 == -1)) {
            // format error
          } else {
            String hash = line.substring(0, space);
            String localpath = line.substring(space + 1, tab1);
            String remotepath = line.substring(tab1 + 1, tab2);
            String name = line.substring(tab2 + 1);
            knownfiles.add(new FileAndHash(new DownloadEntry(new File(name), localpath, remotepath), hash));
          }
          line = reader.readLine();
        }

        reader.close();
      } catch (Exception e) {
        // Entries parsed before the failure stay in the returned list.
        System.out.println("could not read " + options.hashesName
            + " file -> redownloading everything");
      }
    }
    return knownfiles;
  }

  /**
   * Uploads new and changed files and deletes target files that are gone from the source or now
   * ignored. It then rewrites the hash file and reboots only if the target changed.
   */
  public void downloadAndRestart(IDownloader downloader, ISyvavo syvavo,
      String target, String root, Options opt) {

    boolean shownotdownloadedfiles = false;
    boolean showignoredfiles = false;

    options = opt;
    long starttime = System.currentTimeMillis();

    // read the hashes file from the source folder
    List<FileAndHash> knownfiles = readHashes(root);

    // This is reset so repeated calls do not accumulate patterns, and it must come before
    // parseignores.
    ignoresPatterns = new ArrayList<Pattern>();

    parseignores(root);

    MyDownloadFileLister lister = new MyDownloadFileLister();

    File rootfile = new File(root);
    // get files to download
    if (options.downloadconfig) {
      lister.getListCfg(rootfile, "Source/IMM/configuration/Device1/application", "/application/control/config");
      lister.getListCfg(rootfile, "Source/IMM/configuration/Device1/system", "/system/config");
      lister.getListCfg(rootfile, "Source/KePlast/configuration/Device1/application", "/application/control/config");
      lister.getListCfg(rootfile, "Source/KePlast/configuration/Device1/system", "/system/config");
    }

    if (options.downloadview) {
      lister.getListAnyFile(rootfile, "Source/IMM/view/ViewKVS/Download/Application", "/");
      lister.getListAnyFile(rootfile, "Source/IMM/view/ViewKVS/Download/System/Stationary", "/");

      lister.getListViewOld(rootfile, "Source/IMM/view/HMICustomer", "/application/view");
      lister.getListViewOld(rootfile, "Source/KePlast/view/HMICustomer", "/application/view");
    }

    if (options.downloadiec) {
      lister.getListIeccontrol(rootfile, "Source/IMM/ieccontrol", "/application/control/ieccontrol");
      lister.getListIeccontrol(rootfile, "Source/KePlast/ieccontrol", "/application/control/ieccontrol");
      // if we don't download the view then download also the iec jars
      if (!options.downloadview) {
        lister.getListViewKVBNew(rootfile, "Source/IMM/view/ViewKVB/Download/Application", "/");
      }
    }

    if (options.downloadodc) {
      lister.getListAnyFile(rootfile,"Source/IMM/AddFilesForExecutableSystem/workspace/data/sequence",
                            "/workspace/data/sequence");
    }

    // With no selection flag, the source root itself is scanned as an ieccontrol folder, because
    // localpath is empty.
    if (!options.downloadconfig && !options.downloadiec && !options.downloadview && !options.downloadodc ) {
      // if no option is given the default is iec
      lister.getListIeccontrol(rootfile, "", "/application/control/ieccontrol");
    }

    List<DownloadEntry> downloadlist = lister.getList();

    List<String> notdownloadedlist = new ArrayList<String>();

    lister = null;

    int num_changed = 0;
    int num_samefiles = 0;
    int num_newfiles = 0;
    int num_deletedfiles = 0;
    int num_ignoredfiles = 0;

    // This local copy lets a failed transfer veto the reboot without changing the options.
    boolean reboot = options.reboot;

    try {
      // A connect failure skips all transfers and the hash file rewrite, and it disables the
      // reboot.
      downloader.connect(target);

      String digest;
      System.out.println();
      System.out.println("Downloading new/changed files:");

      for (DownloadEntry de: downloadlist) {

        String filePath = de.getFilePath();
        String localFilePath = de.getLocalPath();
        String remoteFilePath = de.getRemotePath();

        byte[] b = FileDigester.fileAsData(new File(root, localFilePath));

        digest = FileDigester.doDigest(b);

        boolean found = false;

        // check whether the digest is known
        for (FileAndHash knownfile : knownfiles) {
          String knownLocalFilePath = knownfile.entry.getLocalPath();
          // Entries match by local path ignoring case, so a file renamed only in case is treated
          // as the same entry.
          if (localFilePath.equalsIgnoreCase(knownLocalFilePath)) {
            // A previously downloaded file that now matches an ignore pattern is removed from the
            // target and left out of the new hash file.
            checkIgnored(knownfile, filePath);
            if (knownfile.ignored) {
              // user does not want this file
              num_deletedfiles++;
              System.out.println("deleted(ignored) file " + knownLocalFilePath);
              downloader.doDeleteFile(remoteFilePath);
            } else {
              if (digest.equalsIgnoreCase(knownfile.digest)) {
                // file is already there and not changed
                notdownloadedlist.add(localFilePath);
                num_samefiles++;
              } else {
                System.out.print(localFilePath + " ...(changed)");
                if (downloader.doDownloadFile(remoteFilePath, b)){
                  System.out.println(" done");
                  knownfile.digest = digest; // we need to update the digest because the file has changed
                } else {
                  System.out.println(" failed");
                }
                num_changed++;
              }
            }

            knownfile.found = true; // note that we actually have seen this file, if not -> file must be deleted

            found = true;
            break;
          }
        }

        if (!found) {
          // New entries are marked found so the later pass writes them instead of deleting them.
          // Ignored new files are recorded but never uploaded or written, and a failed upload is
          // dropped so the next run sends the file again.
          FileAndHash fah = new FileAndHash(de, digest);
          fah.found = true;
          knownfiles.add(fah);

          checkIgnored(fah, filePath);
          if (fah.ignored){
            num_ignoredfiles++;
            continue;
          }

          // not mentioned as known file -> new file
          System.out.print(localFilePath + " ...(new file)");
          num_newfiles++;

          if (downloader.doDownloadFile(remoteFilePath, b)){
            System.out.println(" done");
          } else {
            System.out.println(" failed");
            knownfiles.remove(fah);
          }
        }
      }

      // The hash file is rewritten only after all transfers, and only if no exception escaped.
      BufferedWriter writer = new BufferedWriter(new FileWriter(new File(root, options.hashesName)));

      String newline = System.getProperty("line.separator");

      // in knownfiles we have all files previously downloaded; files no longer present in the
      // source are deleted on the target
      for (FileAndHash oldobj : knownfiles) {

        String localFilePath = oldobj.entry.getLocalPath();
        String remoteFilePath = oldobj.entry.getRemotePath();

        // "found" only covers files listed in this run. Entries recorded under a different
        // --iec/--config/--view/--odc selection whose files are still in the source are kept.
        if (!oldobj.found && !new File(root, localFilePath).exists()) {
          // known file was not seen (missing for file system)
          System.out.println("deleted file " + localFilePath);
          num_deletedfiles++;
          downloader.doDeleteFile(remoteFilePath);
        } else {
          // remember this file for next time
          if (!oldobj.ignored) {
            // This uses the same format readHashes parses: hash, space, localpath, tab,
            // remotepath, tab, name.
            writer.write(oldobj.digest + " " + oldobj.entry.localpath + "\t" +oldobj.entry.remotepath + "\t" + oldobj.entry.getFilePath() + newline);
          }
        }
      }

      writer.close();

      System.out.println();
      System.out.println("====================");
      System.out.println("updated files : " + num_changed);
      System.out.println("new files:      " + num_newfiles);
      System.out.println("not changed:    " + num_samefiles);
      System.out.println("deleted files:  " + num_deletedfiles);
      System.out.println("ignored files:  " + num_ignoredfiles);
      System.out.println();
      // Elapsed milliseconds are divided by 1000.0, so for example 12340 ms prints as 12.34.
      System.out.println("all downloads done (" + df.format((System.currentTimeMillis() - starttime) / 1000.0) + " sec)");
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("error during download");
      // stop before rebooting because error uploading files
      reboot = false;
    } finally {
      // Disconnect always runs, even after a failed connect.
      if (downloader != null) {
        downloader.disconnect();
      }
      downloader = null;
    }
    try {
      if (syvavo != null && reboot) {
        // reboot only if some files are modified on the controller
        if (num_changed == 0 && num_newfiles == 0 && num_deletedfiles == 0) {
          System.out.println("NOT rebooting (no files downloaded)");
        } else {
          // sleeptime is in milliseconds, so for example 3000 prints as 3.00 sec.
          System.out.println("sleeping " + df.format(options.sleeptime / 1000.0) + " sec before rebooting");
          try{
            Thread.sleep(options.sleeptime);
          }catch(InterruptedException e){
            // An interrupted sleep still goes on to reboot.
            e.printStackTrace();
          }
          syvavo.reboot(target);

          System.out.println("rebooting done");
        }
      } else {
        System.out.println("rebooting disabled");
      }
    } catch (Exception e) {
      // Reboot errors are only printed and do not propagate.
      System.out.println("error during rebooting: " + e.getMessage());
    }
  }

}
