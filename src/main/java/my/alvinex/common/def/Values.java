/*
 * Resolves resource ids by name and copies a packaged drawable out to external storage. getValue
 * routes an id, string or layout lookup to Resources.getIdentifier with the app's own package
 * name, which returns 0 when no such resource exists; an unmatched or null type also yields 0, so
 * 0 always means not found. CopyDrawableToFilesDir reads /res/drawable/<InSrc> from the classpath
 * and writes it to the external file folder plus OutSrc.
 */
package my.alvinex.common.def;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import my.alvinex.common.utility.WZUtils;

public class Values {
    public enum ValueType{
        id,
        string,
        layout,
    }

    public static int getValue(Context ctx, String name, ValueType vt){
        if( vt == ValueType.id){
            return getID(ctx, name);
        }else if( vt == ValueType.string ){
            return getString(ctx, name);
        }else if( vt == ValueType.layout ){
            return getLayout(ctx, name);
        }

        return 0;
    }

    private static int getLayout(Context ctx, String name){
        return ctx.getResources().getIdentifier(name, "layout",  ctx.getPackageName());
    }

    private static int getID(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
    }

    private static int getString(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    }

    private static int getDrawable(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
    }

    public static void CopyDrawableToFilesDir(Context ctx, String InSrc, String OutSrc, boolean isCoverInstall){
        // OutSrc is appended with no separator added, so it must carry its own leading slash
        // unless the folder string already ends with one.
        String path = WZUtils.getExternalFileFolder(ctx) + OutSrc;
        File file = new File(path);
        // With the target already present, isCoverInstall false keeps the old copy and returns;
        // true deletes it and writes a fresh one.
        if( file.exists() && !isCoverInstall)
            return;

        if( file.exists() && isCoverInstall )
            file.delete();

        // Creates missing parent directories so the FileOutputStream below can open the path.
        file = file.getParentFile();
        if( !file.exists() )
            file.mkdirs();

        InputStream in = null;
        BufferedOutputStream out = null;
        FileOutputStream os = null;

        in = ctx.getClass().getResourceAsStream("/res/drawable/"+InSrc);

        byte[] buffer=new byte[2048];
        try {
            os = new FileOutputStream(path);
            out = new BufferedOutputStream(os);
            int bytes = 0;
            // 每次读取1K数据
            while ((bytes = in.read(buffer, 0, 1024)) != -1) {
                out.write(buffer,0, bytes);
            }
            out.flush();

        }catch (Exception e) {
            e.printStackTrace();
            // A missing resource or a failed write leaves no empty or partial file behind.
            new File(path).delete();
        }finally {
            if( in != null ){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if( out != null ){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if( os != null ){
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
