/*
 * Empty holder object with no members, so it defines no event constants.
 */
package com.torbevo.bl.constant

object EventBusCons{
}
