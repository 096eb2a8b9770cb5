/*
 * Collects the files to transfer into one shared list, with one method for each kind of source
 * folder. Each method resolves localpath under the source directory and walks it with File.list
 * and a FilenameFilter whose accept always returns false. The filter serves only as a visitor that
 * adds DownloadEntry objects. Entries hold paths relative to the resolved folder, so the caller
 * later joins them with the same localpath and remotepath. Calls append to the list, so several
 * folders can be combined before getList is read.
 */
package downloader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class MyDownloadFileLister {
    
  protected List<DownloadEntry> downloadlist = new ArrayList<DownloadEntry>();
  
  void getListIeccontrol(File sourcedir, String localpath, final String remotepath) {
    
    // If the folder does not exist, list returns null and no entries are added.
    final File rootdir = new File(sourcedir, localpath);
    
    // Scans only the top level and one subfolder level: .kvb and .sul files at the top, and .ful,
    // .svl and .isl files inside direct subfolders, stored as subfolder/name.
    rootdir.list(new FilenameFilter() {
    @Override
    public boolean accept(File dir, final String name) {
      
      final File newfile = new File(dir, name);
      String lower = name.toLowerCase();
      
      if (newfile.isDirectory()) {

        
          final String currentdir = name;
          newfile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
              String lower = name.toLowerCase();
              if (lower.endsWith(".ful") || lower.endsWith(".svl") || lower.endsWith(".isl")) {
                DownloadEntry de = new DownloadEntry(new File(currentdir, name), localpath, remotepath);
                downloadlist.add(de);
              }
              return false;
            }
          });
        
      } else if (lower.endsWith(".kvb")) {
        
        DownloadEntry de = new DownloadEntry(new File(name), localpath, remotepath);
        downloadlist.add(de);
        
      }else if (lower.endsWith(".sul")) {
        
        DownloadEntry de = new DownloadEntry(new File(name), localpath, remotepath);
        downloadlist.add(de);
        
      }
      return false;
    }});
    
  }
  
  void getListCfg(File sourcedir, String localpath, final String remotepath) {
    
    final File rootdir = new File(sourcedir, localpath);
    final String rootString = rootdir.getAbsolutePath();
    
    rootdir.list(new FilenameFilter() {
    @Override
    public boolean accept(File dir, final String name) {
      
      final File newfile = new File(dir, name);
      
      if (newfile.isDirectory()) {
        
        // Recursing with the same filter walks the whole tree, keeping only .cfg files.
        newfile.list(this);
        
      } else  if (name.toLowerCase().endsWith(".cfg")) {
      
        final String absolute = newfile.getAbsolutePath();
        assert absolute.startsWith(rootString);
        
        // The relative path is cut from the absolute path after the root prefix and its separator,
        // e.g. root /src/cfg and file /src/cfg/a/b.cfg give a/b.cfg.
        File f = new File(absolute.substring(rootString.length()+1).replace("\\", "/"));
        downloadlist.add(new DownloadEntry(f,localpath, remotepath));

      }
      return false;
    }});
    
  }
  
  void getListAnyFile(File sourcedir, String localpath, final String remotepath) {
    
    final File rootdir = new File(sourcedir, localpath);
    final String rootString = rootdir.getAbsolutePath();
    
    rootdir.list(new FilenameFilter() {
    @Override
    public boolean accept(File dir, final String name) {
      
      final File newfile = new File(dir, name);
      
      if (newfile.isDirectory()) {
        
        // Every regular file at any depth is taken, using the same relative path rule as the
        // config listing.
        newfile.list(this);
        
      } else {
      
        final String absolute = newfile.getAbsolutePath();
        assert absolute.startsWith(rootString);
        
        File f = new File(absolute.substring(rootString.length()+1).replace("\\", "/"));
        downloadlist.add(new DownloadEntry(f, localpath, remotepath));

      }
      return false;
    }});
    
  }

  void getListViewKVBNew(File sourcedir, String localpath, final String remotepath) {
    
    final File rootdir = new File(sourcedir, localpath);
    final String rootString = rootdir.getAbsolutePath();
        
    rootdir.list(new FilenameFilter() {
    @Override
    public boolean accept(File dir, final String name) {
      
      final File newfile = new File(dir, name);
      
      if (newfile.isDirectory()) {
        
        newfile.list(this);
        
      } else {
      
        final String absolute = newfile.getAbsolutePath();
        assert absolute.startsWith(rootString);
        
        // Only files named resourcesiec.jar, in any letter case and at any depth, are added.
        if (name.toLowerCase().equals("resourcesiec.jar")) {
          File f = new File(absolute.substring(rootString.length()+1).replace("\\", "/"));
          downloadlist.add(new DownloadEntry(f, localpath, remotepath));
        }
      }
      return false;
    }});
  }  
  
  void getListViewOld(File sourcedir, String localpath, final String remotepath) {
    
    final File rootdir = new File(sourcedir, localpath);
    
    rootdir.list(new FilenameFilter() {
    @Override
    public boolean accept(File dir, final String name) {
      
      String lower = name.toLowerCase();
      // Only four fixed file names directly in the folder are taken; subfolders are not searched.
      if (lower.equals("application.jar") 
          || lower.equals("language.jar")
          || lower.equals("haitian.jar") 
          || lower.equals("hmicfg.properties")) {
        DownloadEntry de = new DownloadEntry(new File(name), localpath, remotepath);
        downloadlist.add(de);
      }
      return false;
    }});
    
  }
  

  /**
   * Returns the internal list itself, so later listing calls would still change it.
   */
  public List<DownloadEntry> getList() {
    return downloadlist;
  }
}
