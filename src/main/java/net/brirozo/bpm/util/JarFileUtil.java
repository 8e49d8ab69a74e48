/*
 * Puts one class file into a jar, replacing any entry with the same name: the method copies every
 * other entry to "<jar>.out", appends the file under ClassName, then deletes the original jar and
 * renames the copy to its name.
 */
package net.brirozo.bpm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarFileUtil {
	/**把一个class 文件添加到jar包文件里面,替换同名的条目*/
  public static void AddClassToJar(
		  String ClassFile, String ClassName, String JarFile) throws IOException
  {
	  // The temporary output sits beside the input; an existing file with this name is
	  // overwritten.
	  String OutJarFile = JarFile + ".out";
	  
	  byte[] buffer=new byte[2048];
	  int read=0;
	  
	  JarInputStream zin = new JarInputStream(new FileInputStream(JarFile));
	  
	  // JarInputStream reads the manifest separately instead of returning it as an entry, so it is
	  // handed to the JarOutputStream constructor; if the jar has no manifest, an empty one is
	  // used.
	  Manifest manifest = zin.getManifest();
	  if (manifest == null) {
		  manifest = new Manifest();
	  }
	  
	  FileOutputStream fout = new FileOutputStream(OutJarFile);
	  JarOutputStream zout  = new JarOutputStream(fout,manifest);
	  
	  JarEntry entry;
	 
	  while((entry = zin.getNextJarEntry()) != null)
	  {
		  // Matching ignores case, so an entry that differs from ClassName only in case is dropped
		  // as well.
		  if (!entry.getName().equalsIgnoreCase(ClassName))
		  {
			  // 重新压缩后大小会变, 不沿用原条目的压缩大小
			  entry.setCompressedSize(-1);
			  zout.putNextEntry(entry); 
			  while((read=zin.read(buffer))!=-1){
				  zout.write(buffer,0,read); 
			  }
			  zout.closeEntry();
		  }
		  
	  }
	  
	  File f = new File(ClassFile);
	  InputStream fs = new FileInputStream(f);
	  
	  JarEntry jare = new JarEntry(ClassName);
	  zout.putNextEntry(jare);
	  
	  while((read=fs.read(buffer))!=-1){
		  zout.write(buffer,0,read); 
	  }
	  zout.closeEntry();
	  
	  // The output is closed first so the new archive is complete before it replaces the original.
	  zout.close();
	  fs.close();
	  zin.close();

	  // 删除原来的JAR包文件,并且把新文件改名为原文件名
	  File oldf = new File(JarFile);
	  // If the original cannot be deleted or the copy cannot be renamed, a message-less
	  // IOException is thrown and the .out file stays on disk.
	  if (!oldf.delete())
	  {
		  throw new IOException();
	  }

	  f = new File(OutJarFile);
	  if (!f.renameTo(oldf))
	  {
		  throw new IOException();
	  }
	  
  }
  
}
