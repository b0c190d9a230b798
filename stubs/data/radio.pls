[playlist]
NumberOfEntries=1
File1=http://{host}/stream
Title1=Rádio
Length1=-1
Version=2
