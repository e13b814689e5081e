/*
 * Assertion helpers: requires calls fail when its condition is false, and fail prints a stack
 * trace, logs an error and exits the process with status -1.
 */
package com.fenrorex.microsoft.recognizer.java;

import com.fenrorex.logger.Logger;

public class Contract {

    public static void requires(boolean condition){
        if (!condition){
            Contract.fail();
        }
    }

    public static void notImplemented(){

    }

    public static void fail(){
        try {
            throw new Exception();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            Logger.e("microsoft speech to text engine exception");
            System.exit(-1);
        }
    }

}
