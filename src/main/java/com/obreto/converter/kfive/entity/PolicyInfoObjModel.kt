/*
 * Holds policy record fields as non-null strings and an id, all defaulted to empty or zero.
 */
package com.obreto.converter.kfive.entity

class PolicyInfoObjModel {

    var id: Int = 0
    var privUid: String = ""
    var privContent: String = ""
    var channelId: String = ""
    var channelName: String = ""
    var channelType: String = ""
    var pageUrl: String = ""
    var createDate: String = ""

    override fun toString(): String {
        // Only pageUrl is printed, so the other fields never appear here.
        return "PolicyInfoObjModel(pageUrl='$pageUrl')"
    }


}
