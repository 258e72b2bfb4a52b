// Stand-in for the AIR runtime's Java API (no registry serves it): only what the extension uses.
package com.adobe.fre;

public interface FREFunction {

    FREObject call(FREContext context, FREObject[] args);
}
