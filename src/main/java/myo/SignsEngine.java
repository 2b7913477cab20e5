/*
 * Maps a column of classifier outputs to a sign code from 1 to 23 through a fixed decision tree
 * that reads column 0 of rows 1 to 15. Branches are tried in order, and a branch that matches none
 * of its inner values falls through to the next test. Each matched leaf logs a label and returns
 * its code.
 */
package myo;

import android.util.Log;

public class SignsEngine
{
    public SignsEngine()
    {

    }
    /**
     * Needs at least 16 rows, each with a column 0, or the lookups throw. Values are compared with
     * exact double equality, so only whole-number outputs select a branch. Example: rows 1, 2, 3
     * and 4 all at 0.0 return 1, while row 1 at 0.0 and row 2 at 1.0 move on to row 5.
     */
    public Integer getSign(double[][]predictionMatrix)
    {

        // Every path inside the row 2 equals 0.0 test returns, so only the row 5 paths below can
        // fall out of this block.
        if(predictionMatrix[1][0]==0.0)
        {
            Log.w("Sign","Gesto Arriba");
            if (predictionMatrix[2][0]==0.0)
            {

                Log.w("Sign","Gesto Largo");
                if (predictionMatrix[3][0]==0.0)
                {
                    Log.w("Sign","Gesto Largo Subgrupo 1");
                    if (predictionMatrix[4][0]==0.0)
                    {
                        Log.w("Sign","Gesto Largo Subgrupo 1 Hola");
                        return 1;
                    }
                    Log.w("Sign","Gesto Largo Subgrupo 1 AlgunaCosa");
                    return 2;
                }

                Log.w("Sign","Gesto Corto: Mañana");
                return 3;
            }
            Log.w("Sign","Gesto Corto");
            if(predictionMatrix[5][0]==0.0)
            {
                Log.w("Sign","Gesto Subgrupo 1");
                if(predictionMatrix[6][0]==0.0)
                {
                    Log.w("Sign","Gesto Subgrupo 1: Chao");
                    return 4;
                }
                Log.w("Sign","Gesto Subgrupo 1: De acuerdo");
                return 5;
            }
            // If row 7 is not 0.0, 1.0 or 2.0, nothing is returned here and control moves on to
            // the row 15 test.
            if(predictionMatrix[5][0]==1.0)
            {
                Log.w("Sign","Gesto Subgrupo 2");
                if(predictionMatrix[7][0]==0.0)
                {
                    Log.w("Sign","Gesto Subgrupo 2: Papa");
                    return 6;
                }
                if(predictionMatrix[7][0]==1.0)
                {
                    Log.w("Sign","Gesto Subgrupo 2: Ayer");
                    return 7;
                }
                if(predictionMatrix[7][0]==2.0)
                {
                    Log.w("Sign","Gesto Subgrupo 2: CellPhone");
                    return 8;
                }
            }
            if(predictionMatrix[5][0]==2.0)
            {
                Log.w("Sign","Gesto Corto: Mama");
                return 9;
            }
        }

        // Row 15 is only reached when the row 1 block above did not return, for example when row 1
        // is 0.0 and row 5 is 3.0.
        if(predictionMatrix[15][0]==1.0)
        {
            Log.w("Sign","Gesto Medio");
            if(predictionMatrix[8][0]==0.0)
            {
                Log.w("Sign","Gesto Medio Sub Grupo 1");
                if (predictionMatrix[9][0]==1.0)
                {
                    Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 1");
                    if (predictionMatrix[10][0]==0.0)
                    {
                        Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 1: You");
                        return 10;
                    }
                    Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 1: Please");
                    return 11;
                }
                Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 2");

                if(predictionMatrix[11][0]==0.0)
                {
                    Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 2 Sub Grupo 1");
                    if(predictionMatrix[12][0]==0.0)
                    {
                        Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 2 Sub Grupo 1:  We  ");
                        return 12;
                    }
                    Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 2 Sub Grupo 1:  I   ");
                    return 13;
                }

                if(predictionMatrix[11][0]==1.0)
                {
                    Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 2 Sub Grupo 2");
                    if(predictionMatrix[13][0]==0.0)
                    {
                        Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 2 Sub Grupo 2: World");
                        return 14;
                    }
                    Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 2 Sub Grupo 2: Improve");
                    return 15;
                }

                if(predictionMatrix[11][0]==2.0)
                {
                    Log.w("Sign","Gesto Medio Sub Grupo 1 Sub Grupo 2 Sub: Show");
                    return 16;
                }
            }
            if(predictionMatrix[8][0]==1.0)
            {
                Log.w("Sign","Gesto Medio: Want");
                return 17;
            }
            if(predictionMatrix[8][0]==2.0)
            {
                Log.w("Sign","Gesto Medio: Thanks");
                return 18;
            }
        }
       // Row 14 values other than 0.0 to 3.0 fall through to the checks below.
       if(predictionMatrix[1][0]==2.0)
        {
            Log.w("Sign","Gesto Bajo");

                if (predictionMatrix[14][0]== 0.0){

                    Log.w("Sign","Gesto Bajo: Nombre ");

                    return 19;

                }

                if (predictionMatrix[14][0]== 1.0){

                    Log.w("Sign","Gesto Bajo: Saludos ");

                    return 20;

                }

                if (predictionMatrix[14][0]== 2.0){

                    Log.w("Sign","Gesto Bajo: Transporte");

                    return 21;

                }

                if (predictionMatrix[14][0]== 3.0){

                    Log.w("Sign","Gesto Bajo: Ayuda  ");

                    return 22;

                }
        }

        // Returns the same code as row 14 equal to 3.0 above, reached only when no earlier branch
        // matched.
        if(predictionMatrix[15][0]==6.0)
        {
            return 22;
        }
        // Gives the same code as row 13 not equal to 0.0 in the row 15 branch.
        if(predictionMatrix[1][0]==6.0&&predictionMatrix[2][0]==6.0)
        {
            return 15;
        }

        // Reached when no branch matched, for example when row 1 is 1.0 and row 15 is not 1.0 or
        // 6.0.
        return 23; // Default
    }
}
