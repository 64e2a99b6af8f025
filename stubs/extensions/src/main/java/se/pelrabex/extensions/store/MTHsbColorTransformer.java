// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTHsbColorTransformer extends MTColorTransformer {

    void setValues(float h, float s, float b);

    float getHue();

    float getSaturation();

    float getBrightness();
}
