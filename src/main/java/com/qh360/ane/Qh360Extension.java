/*
 * Entry point of the AIR native extension: each context the runtime requests is a new
 * Qh360Context, whatever contextType is passed.
 */
package com.qh360.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Qh360Extension implements FREExtension {

   @Override
   public void initialize(){
        // nothing to do here
    }

   @Override
    public FREContext createContext(String contextType) {
        return new Qh360Context();
    }

    @Override
    public void dispose() {
    }

}
