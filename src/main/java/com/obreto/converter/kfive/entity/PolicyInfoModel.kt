/*
 * Holds a response code, a message and a nested policy object, each defaulted so none is null.
 */
package com.obreto.converter.kfive.entity

class PolicyInfoModel {
    var code: Int = 0
    var msg: String = ""
    var obj: PolicyInfoObjModel = PolicyInfoObjModel()

    override fun toString(): String {
        return "PolicyInfoModel(code=$code, msg='$msg', obj=$obj)"
    }

}
