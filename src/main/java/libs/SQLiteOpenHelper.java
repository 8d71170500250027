/*
 * Opens a single shared SQLite database whose file name comes from getParam.db plus ".db", at
 * version 1, holding one member table. onUpgrade and myonUpgrade both drop and recreate that
 * table, so every stored row is lost.
 */
package libs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {
    // 1.声明3个常量DB_NAME,TABLE_NAME,DB_VERSION;
    private static final String DB_NAME = getParam.db+".db";//数据库的名字
    public static final String TABLE_NAME = "member";//数据库表的名字
    private static final int DB_VERSION = 1; //数据库版本

    //2.创建一个SQLiteOpenHelper的全局变量

    private static SQLiteOpenHelper instance = null;
    //3.私有化构造方法
    private SQLiteOpenHelper(Context context){
        // Raising DB_VERSION makes the framework call onUpgrade on the next open.
        super(context, DB_NAME, null, DB_VERSION);
    }


    //4.创建单例模式
    public static SQLiteOpenHelper getHelper(Context context){
        // Lazily created on the first call; the context from that first call is the one the helper
        // keeps.
        if (instance == null) {
            instance = new SQLiteOpenHelper(context);
        }
        return instance;
    }


    //5.重写方法onCreate()和onUpgrade()
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        //这个方法是在创建表的时候调用的
        sqLiteDatabase.execSQL("create table if not exists "+TABLE_NAME+" (id integer primary key,userid text,username text,auth text,nickname text,avatar text,point text,groupid text,sportday);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        //这个方法是在版本更新的时候调用（oldVersion指的是当前的版本，newVersion 指的是要更新的版本。）
        String sql ="DROP TABLE IF EXISTS " +TABLE_NAME;
        // Dropping rather than altering the table discards all existing member rows on any version
        // change.
        sqLiteDatabase.execSQL(sql);
        //再次创建表
        onCreate(sqLiteDatabase);
    }
    //6.创建一个myonUpgrade()方法
     public void myonUpgrade(SQLiteDatabase sqLiteDatabase){
         // Same drop-and-recreate as onUpgrade, but callable directly on any open database
         // regardless of version.
         String sql ="DROP TABLE IF EXISTS " +TABLE_NAME;
         sqLiteDatabase.execSQL(sql);
         //再次创建表
         onCreate(sqLiteDatabase);
     }
}
