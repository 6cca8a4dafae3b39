// Stand-in for the platform's bill form plug-in.
package kd.bos.bill;

public abstract class AbstractBillPlugIn extends kd.bos.form.plugin.AbstractFormPlugin {
}
