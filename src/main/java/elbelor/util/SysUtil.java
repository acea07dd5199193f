/*
 * Static helpers for file-system and runtime tasks: recursive copying and deleting of directory
 * trees, listing files and subdirectories, cleaning file names, making non-colliding file names,
 * reading drive space and heap usage, and loading a class from a JAR by reflection.
 * copyFileExistRename relies on getUniqueFileName, which uses getExtension to split names. The
 * methods share no state besides the logger. Most report failure by logging and returning false,
 * null or an unset result, while copyDirectory, listFiles and listDirs pass IOException to the
 * caller.
 */
package elbelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.etc.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysUtil {
	protected static Logger log = LoggerFactory.getLogger(SysUtil.class);
	
    /**
     * Copy  a directory and sub folder, file if exists
     * @param pSourcePath
     * @param pDestinationPath
     * @param pOverWrite
     * @param pExceptionPath
     */
    public static void copyDirectory(String pSourcePath, String pDestinationPath, Boolean pOverWrite
    								, List<String> pExceptionPath) throws IOException {
        File sourceDir = new File(pSourcePath);
        File destinationDir = new File(pDestinationPath);

        // Excluded paths are matched by exact string equality with the path built from pSourcePath
        // and File.separatorChar, so an entry written with a different separator or trailing slash
        // is not skipped.
        if (pExceptionPath!=null && pExceptionPath.contains(pSourcePath)) {
        	
        	
        } else {
	        // A source that is not a directory copies nothing and creates no destination.
	        if (sourceDir.isDirectory() && sourceDir.exists()) {
	            String[] sourceDirFiles = sourceDir.list();
	    
	            if (!destinationDir.exists()) {
	                destinationDir.mkdirs();
	            }
	    
	            for (int i = 0; i < sourceDirFiles.length; i++) {
	                String sourceDirPath = pSourcePath + File.separatorChar + sourceDirFiles[i];
	                String destinationDirPath = pDestinationPath + File.separatorChar + sourceDirFiles[i];
	    
	                if (pExceptionPath != null && pExceptionPath.contains(sourceDirPath)) {
	                	 
	
	                } else {
	                	File sFile = new File(sourceDirPath);
	                	File dFile = new File(destinationDirPath);
	                	
	                	// Subdirectories recurse with the same exclusion list and overwrite flag,
	                	// so the whole tree mirrors the source.
	                	if (sFile.isDirectory()) {
	                		copyDirectory(sourceDirPath, destinationDirPath, pOverWrite, pExceptionPath);
	                	} else {
	                		byte[] fileBuf = new byte[8192];
	                		// pOverWrite is unboxed here, so it must not be null; when it is
	                		// false, only files missing from the destination are copied.
	                		if (pOverWrite) {
	                    		InputStream in = new FileInputStream(sFile);
	                    		OutputStream out = new FileOutputStream(dFile);
	                    		
	                    		int bufLength;
	                    		while ((bufLength = in.read(fileBuf)) > 0) {
	                    			out.write(fileBuf, 0, bufLength);
	                    		}
	                    		
	                    		in.close();
	                    		out.close();
	                		} else {
	                        	if (!pOverWrite && !dFile.exists()) {
	                        		InputStream in = new FileInputStream(sFile);
	                        		OutputStream out = new FileOutputStream(dFile);
	                        		
	                        		int bufLength;
	                        		while ((bufLength = in.read(fileBuf)) > 0) {
	                        			out.write(fileBuf, 0, bufLength);
	                        		}
	                        		
	                        		in.close();
	                        		out.close();
	                        	}
	                		}
	                	}
	                }
	            }
	    
	        }
	    } 
    }
    
    /**
     * Get free disk space
     * @param drv
     * @return Pair<long, long> usableSpace, totalSpace
     */
    public static Pair<Long, Long> getDriveSpace(String drv) {
    	// The pair is returned unset when no root matches drv or the file store cannot be read.
    	Pair<Long, Long> pair = new Pair<Long, Long>();   	
    	
    	Iterable<Path> rootDirectories = FileSystems.getDefault().getRootDirectories();
    	for (Path root: rootDirectories) {
    		// Roots are compared by exact string, so drv must match the platform's root form, such
    		// as "C:\" on Windows or "/" on Unix.
    		if (!root.toString().equals(drv)) {
    			continue;
    		}
    		
    		try {
    		     FileStore store = Files.getFileStore(root);
    		     pair.set(store.getUsableSpace(), store.getTotalSpace());
    		 } catch(IOException e) {
    			 log.trace("getDriveSpace : " + e.getMessage());
    		 }
    		
    		break;
    	}
    	
    	return pair;
    }
    
    /**
     * Check current memory usage
     * @return summary string
     */
    public static String chkMemory() {
    	// Despite the Mb names, these are byte counts from Runtime and are converted to megabytes
    	// below.
    	long heapMb = Runtime.getRuntime().totalMemory();
	    long freeMb = Runtime.getRuntime().freeMemory();
	    long usageMb = heapMb - freeMb;
	    
	    // For example, 268435456 bytes divided by 1048576 gives 256.00MB.
	    float fheap = heapMb / (1024f * 1024f);
	    float ffree = freeMb / (1024f * 1024f);
	    float fusage = usageMb / (1024f * 1024f);
	    
	    String report = String.format("heap:%.02fMB, usage:%.02fMB, free:%.02fMB,", fheap, fusage, ffree);
	    
	    return report;	
    }
    
    // 외부 클래스를 JAR 파일로부터 불러와서 생성합니다. 
    public static Object loadDynJarClass(File f, String clsnm) {
    	Object instance = null;
    	
		try {
		    URLClassLoader clsLoader = URLClassLoader.newInstance(new URL[]{f.toURI().toURL()});
			
		    Class<?> cls = clsLoader.loadClass(clsnm);
		    Constructor<?> constructor = cls.getConstructor();
		    // The class must have a public no-argument constructor; any listed failure is logged
		    // and null is returned.
		    instance = constructor.newInstance();
		
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException |
				 IllegalAccessException | IllegalArgumentException | InvocationTargetException | MalformedURLException e) {
			log.trace("loadDynJarClass : " + e.getMessage());
			e.printStackTrace();
	    }
		  
    	return instance;
    }
    
    // 폴더를 재귀적으로 삭제합니다. 
    public static void deleteDirectory(File folder) {
        File files[] = folder.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and the folder's own
        // delete is still tried.
        if (files != null) { 
        	for (File f : files) {
        		if (f.isDirectory()) {
        			deleteDirectory(f);
	            } else {
	                f.delete();
	            }
	        }
        }
        // Contents are removed first because File.delete cannot remove a non-empty directory.
        folder.delete();
    }
    
    /**
     * Retrieve all file names on the specific directory into list.
     * @param dir (root directory)
     * @return list of file name (subdirectory is not included.)
     */
    public static List<String> listFiles(String dir) throws IOException {
        List<String> fileList = new ArrayList<String>();
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(dir))) {
            for (Path path : directoryStream) {
                // Only regular entries directly under dir are collected, by name without path, and
                // the list is sorted alphabetically.
                if (!Files.isDirectory(path)) {
                    fileList.add(path.getFileName().toString());
                }
            }
        }
        Collections.sort(fileList);
        return fileList;
    }
    
    /**
     * Retrieve all sub directories on the specific directory into list, recursively.
     * @param dir (root directory)
     * @return list of absolute directory paths (current specified directory is not included.)
     */
    public static List<String> listDirs(String dir) throws IOException {
        List<String> dirList = new ArrayList<String>();
        
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(dir))) {
            for (Path path : directoryStream) {
                if (Files.isDirectory(path)) {
                    dirList.add(path.toAbsolutePath().toString());
                    // Each subdirectory is followed by its descendants, and the whole list is
                    // sorted again, so parents come before their children in string order.
                    dirList.addAll(listDirs(path.toAbsolutePath().toString()));
                }
            }
        }
        Collections.sort(dirList);
        
        return dirList;
    }
    
    // 파일 이름이 유효한지 검사하고 무효한 문자열을 제거해서 반환합니다.
    public static String validFilename(String filename) {
    	String reserved = "*?\"<>|:\\"; // 예외 문자열 /는 사용하지 않음
    	for (char c : reserved.toCharArray())
        {
    		// Backslash is in the reserved set, so it is already gone before the slash
    		// replacements below.
    		filename = filename.replace(String.valueOf(c), "");
        }
    		
    	// Slashes become File.pathSeparatorChar; for example, "a/b:c" becomes "a/bc" after ':' is
    	// removed, then "a;bc" on Windows.
    	filename = filename.replace('/', File.pathSeparatorChar);   // Cannot have forward slash char
    	filename = filename.replace('\\', File.pathSeparatorChar);  // Cannot have backward slash char
		
		return filename;
    }
    
    // 파일 path가 정상적인 지 검사합니다.
    public static boolean isValidPath(String path) {
        try {
            Paths.get(path);
        } catch (InvalidPathException | NullPointerException ex) {
            return false;
        }
        
        return true;
    }
    
    public static File getUniqueFileName(File f) {
    	File originalFile = f;
    	
    	try { // 현재 메인 기능상 파일명 뒤에 번호를 붙는 것 이외에 파일 체크는 하지 않습니다.
	    	// Each pass either adds " (1)" or raises the existing number by one until no file
	    	// exists under the name; for example, "report.txt" leads to "report (1).txt", then to
	    	// "report (2).txt".
	    	while (f.exists()) {
	        	String newFileName = f.getName();
	            String extension = getExtension(newFileName);
	            String baseName = newFileName.substring(0, newFileName.length() - extension.length()); // take off extension
	    
	            // The pattern needs the number to be followed by a dot, so a name without an
	            // extension, such as "data (1)", is not matched and gets " (1)" appended again.
	            Pattern pattern = Pattern.compile("( \\(\\d+\\))\\."); // match pattern like ' (1).'
	            Matcher matcher = pattern.matcher(newFileName);
	            String strDigits = "";
	            if (matcher.find()) {
	                baseName = baseName.substring(0, matcher.start(0)); // pull out unique text without number pattern 
	                strDigits = matcher.group(0); // take out matched pattern ' (12).'
	                strDigits = strDigits.substring(strDigits.indexOf("(") + 1, strDigits.lastIndexOf(")")); // pull out digits
	                int digits = Integer.parseInt(strDigits);
	                digits++;
	                strDigits = Integer.toString(digits);
	            } else {
	                strDigits = "1";
	            }
	    
	            f = new File(f.getParent() + "/" + baseName  + " (" + strDigits + ")" + extension);
	        }
	        
	        return f;
    	} catch (Error e) {
    		return originalFile;
    	}
    }
    
    private static String getExtension(String name) {
        // The extension includes its dot and is taken from the last dot; for example,
        // "archive.tar.gz" gives ".gz", and a name without a dot gives "".
        return name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf("."));
    }
    
    // source Path의 파일을 target Path로 복사합니다. 이미 파일이 있는 경우 새 파일명 끝에 번호를 붙입니다.
    public static boolean copyFileExistRename(String source, String target) {
    	// Null arguments are not handled, because isBlank is called on them directly.
    	if (source.isBlank() || target.isBlank()) {
    		log.warn("copyFileExistRename failed. file path is empty. source={}, target={}", source, target);
    		return false;
    	}
    	
		if (!Files.exists(Paths.get(source))) {
			log.warn("copyFileExistRename failed. source={} is not exist", source);
			return false;
    	}
		
    	if (Files.exists(Paths.get(target))) {
    		// Files.copy without options fails when the target exists, so an existing target is
    		// first replaced by an unused numbered name as an absolute path.
    		File uniqueFile = getUniqueFileName(new File(target));
    		target = uniqueFile.toPath().toAbsolutePath().toString();
    	}
    	
    	try {
    		Files.copy(Paths.get(source), Paths.get(target));
    		return true;
    	} catch (IOException e) {
    		log.warn("copyFileExistRename failed.", e);
    		return false;
    	}
    }
}
