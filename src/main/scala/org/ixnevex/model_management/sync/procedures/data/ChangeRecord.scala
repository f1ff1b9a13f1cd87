/*
 * Abstract base for change records, holding five mutable fields: abstractTs, abstractRv,
 * abstractGuid, abstractRefOnly and owner.
 */
package org.ixnevex.model_management.sync.procedures.data

abstract class ChangeRecord (var abstractTs: Int, var abstractRv: Int, var abstractGuid: String, var abstractRefOnly: Boolean, var owner: String){

}
