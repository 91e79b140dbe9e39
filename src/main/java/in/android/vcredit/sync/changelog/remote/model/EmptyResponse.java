/*
 * Has no fields, so any JSON body mapped onto it is discarded.
 */
package in.android.vcredit.sync.changelog.remote.model;

public class EmptyResponse {

}
