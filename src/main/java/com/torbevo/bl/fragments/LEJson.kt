package com.torbevo.bl.fragments

import org.json.JSONObject

/** A JSON answer read as text (HelpBuyFragment's price quote). */
class LEJson(json: String) : JSONObject(json)
