package com.example.ts2631_androidapp.comm
